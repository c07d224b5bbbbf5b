/*
 * Shows a fixed audio playlist, plays it through AudioService, and mirrors that service in a seek
 * bar, play/pause buttons, a title line and shuffle/repeat indicators. The playlist is built from
 * resource arrays, either directly in onCreate or, when expandable, loaded or expanded through
 * Audio340015_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into the playlist
 * field and hands to the service. Playback commands go out as service intents, and results return
 * as broadcasts to AudioServiceReceiver, which acts only while isPlayingThisPlaylist holds.
 * AudioCacheService is bound alongside, and CacheSyncTask reconciles its per-track records off the
 * UI thread. Per-row context menus set system sounds, share text or open a track info dialog.
 * onStart binds the services and registers the receivers, and onStop releases them, saving an
 * expandable playlist first.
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

public class Audio340015 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string before
	 * blanking the title, and it is saved as "StatusText" so onCreate can restore the title line.
	 */
	private String statusText;

	/**
	 * Reconciles the cache service's records with the current playlist on a background thread.
	 * owner must be set before execute, because doInBackground reads the activity's playlist and
	 * both services through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio340015 owner;

		/**
		 * The Boolean from doInBackground is true when any cache record changed. Only then does
		 * the whole adapter get refreshed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean removed = (Boolean) result;
			if (isCancelled())
				return;
			if (removed) {
				// Cache states have changed, tell the adapter the full list might have changed
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist item once, stopping early when cancelled, and returns true if any
		 * record changed. Saved records are checked against their files. With a bound AudioService
		 * it also starts queued downloads and rewrites PLAYING, STREAMING and PAUSED states, so
		 * only the track the service is on now carries them.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean removed = false;
			Playlist playlist = owner.playlist;
			AudioCacheService cacheService = owner.cacheService;
			AudioService audioService = owner.audioService;
			if ((playlist != null) && (cacheService != null)) {
				// When caching is off, isCached below stays false, so every record marked saved is
				// reset to unsaved.
				boolean removeUncached = CacheSettings.isCacheEnabled();
				boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
				boolean playing = false;
				if (audioService != null) {
					// playing means the service holds this same playlist. current is then the
					// service's item, otherwise AudioItem.empty(), which isCurrent is compared
					// against.
					playing = playlist.isSameAs(audioService.getPlaylist());
					AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int listCount = playlist.size();
					for (int n = 0; (n < listCount) && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item == null)
							continue;
						String srcUri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						// Items the cache service has no record for skip straight to the
						// current-item check below.
						if (cacheService.hasItem(srcUri)) {
							CacheItem cacheItem = cacheService.getItem(srcUri);
							if (cacheItem.saved) {
								// This item has been cached
								boolean isCached = false;
								if (removeUncached) {
									if ((cacheService != null) && (srcUri != null)
											&& (srcUri.length() > 0)) {
										// A record counts as cached only if a file exists at the
										// path the cache service reports. For example, a file
										// deleted outside the app is marked unsaved here and
										// removed becomes true.
										File file = new File(cacheService.getItemPath(srcUri));
										isCached = file.exists();
									}
								}
								if (!isCached) {
									cacheService.setItemSaved(srcUri, false);
									removed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto download on, queued items that are downloadable and not
							// live streams are started. Live streams stay queued.
							if (cacheQueued && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING)) {
								// A record left in PLAYING or STREAMING for a track the service is
								// not on is reset to STOPPED.
								if (!playing || !isCurrent) {
									cacheService.setItemState(srcUri, CacheItem.CacheState.STOPPED);
									removed = true;
								}
							}
						}
						// The current track's record is rewritten from the service's live state:
						// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
						// service leaves the record as set above.
						if (playing && isCurrent) {
							if (audioService.isPlaying()) {
								CacheItem.CacheState state = audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								cacheService.setItemState(srcUri, state);
								removed = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemState(srcUri, CacheItem.CacheState.PAUSED);
								removed = true;
							}
						}
					}
				} else {
					// Without AudioService only the saved-file check runs, and playback states are
					// left untouched.
					int listCount = playlist.size();
					for (int n = 0; (n < listCount) && !isCancelled(); n++) {
						AudioItem item = playlist.getItem(n);
						if (item == null)
							continue;
						String srcUri = item.uri;
						if (cacheService.hasItem(srcUri)) {
							CacheItem cacheItem = cacheService.getItem(srcUri);
							if (cacheItem.saved) {
								// This item may have been cached
								boolean isCached = false;
								if (removeUncached) {
									if ((cacheService != null) && (srcUri != null)
											&& (srcUri.length() > 0)) {
										File file = new File(cacheService.getItemPath(srcUri));
										isCached = file.exists();
									}
								}
								if (!isCached) {
									cacheService.setItemSaved(srcUri, false);
									removed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// Boxed so that onPostExecute can cast it back to Boolean.
			return new Boolean(removed);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives AudioService broadcasts and mirrors them in the player controls. Every broadcast is
	 * ignored while the service holds some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				String typeString = intent
						.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				int playerType = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, because valueOf
				// throws for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(typeString);
				switch (state) {
				// Paused starts the blinker, which flashes the current time view. A later Playing,
				// Preparing or Stopped state stops it and leaves the view visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					// Preparing a new track resets the position display to 0:00 before any
					// POSITION_CHANGED arrives.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Stopped can arrive after onStop has cleared seekBar, so the view is looked
					// up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop, unless it already shows the no_track string.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}
				// Every state change refreshes the whole list, so row indicators follow the
				// service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes both to the seek bar and to TimeFormatter, as progressUpdater
				// does with getPosition.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is replaced by "" while the
				// service is stopped, unless the title already reads no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line. A missing message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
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
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's playlist and is pushed to the list, the cache sync and the service. A missing
	 * saved playlist triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// validService is computed before the playlist field is replaced. It is false when
				// no service is bound, or when the service holds a non-null playlist other than
				// the old one, so a service playing something else is not taken over.
				boolean validService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					validService = false;
				}
				
				// The modes are read from preferences first and then written onto the loaded
				// playlist, so the user's current shuffle and repeat choice wins over what the
				// file stored.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				
				// The manager hands the result over through its static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Audio340015_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					transitionPlaylist(playlist);
					
					refreshTrackList();
					// The list can arrive after the cache connection, so it is synced again here.
					if (cacheService != null) {
						if (cacheSyncTask != null)
							cacheSyncTask.cancel(true);
						// A running sync is cancelled and a new one started, because the old one
						// read the previous playlist when it began.
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340015.this;
						cacheSyncTask.execute();
					}
					
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					// The loaded playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();

					if (validService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					
					updatePlayerUi();
					
					// If the service is paused on this playlist, the time display starts flashing,
					// as it would after a Paused broadcast.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
				
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as PLAYLIST_LOADED, minus the save and the player refresh.
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// spinner stops whether or not a playlist arrived.
				boolean validService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					validService = false;
				}
				
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Audio340015_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					transitionPlaylist(playlist);

					refreshTrackList();
					if (cacheService != null) {
						if (cacheSyncTask != null)
							cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340015.this;
						cacheSyncTask.execute();
					}
					
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					if (validService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				
				stopRefreshSpinner();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
					// UI, by stopping the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for an item, such as "Title (Artist, Album, Year) uri", wrapped in the
	 * listening_to string; with nothing to tell it is "", so callers fall back to the app name.
	 * Missing parts are skipped together with their separators. For example, title "A", artist "B"
	 * and year "1999" give "A (B, 1999)".
	 */
	private String buildItemText(AudioItem item) {
		String textToShare = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					itemTitle += " (";
					if (haveArtist) {
						itemTitle += artist;
						if (haveAlbum) {
							itemTitle += ", " + album;
						}
						if (haveYear) {
							itemTitle += ", " + year;
						}
					} else if (haveAlbum) {
						itemTitle += album;
						if (haveYear) {
							itemTitle += ", " + year;
						}
					} else if (haveYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				// The uri is added only when isRemote is true, so a local file shares just its
				// title part.
				boolean haveLink = item.isRemote();
				if (haveLink) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				textToShare = itemTitle;
			} else {
				// Without a title the bare uri is shared, with no artist, album or year part.
				String itemUri = item.uri;
				if ((itemUri != null) && (itemUri.length() > 0)) {
					textToShare = item.uri;
				}
			}
		}
		return (textToShare.length() > 0) ? getString(R.string.listening_to, textToShare) : "";
	}

	/**
	 * Asks Audio340015_PlaylistManager to load the saved playlist file, passing maxAge in
	 * milliseconds as the MAX_AGE extra. The answer arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		// Ask the playlist manager service to load the saved playlist
		Intent managerIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.LOAD",
				null, this, Audio340015_PlaylistManager.class);
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
				"Audio340015_playlist.json");
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
	 * onSaveInstanceState keeps it across recreation. trackInfoScrollY is the scroll offset of the
	 * description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set by the context menu choice and cleared by
	 * showTrackInfo or a cancel. It is saved as "GettingTrackInfo" so onCreate can tell a fetch
	 * was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so that the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Fills the track info fields from the item and, for streams, from the DownloadResult, then
	 * swaps the loading dialog (id 3) for the info dialog (id 2) on the UI thread. Artist, album
	 * and year are set to "" so onPrepareDialog hides those rows. A null or empty result also
	 * leaves the streaming section empty.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio340015.this.removeDialog(3);
					String streamingInfo;
					if ((result != null) && (result != DownloadResult.empty())) {
						String newLine = System.getProperty("line.separator");
						// A song title from the stream is shown under the item title after a blank
						// line, for example "Station" + newline + newline + "Song".
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newLine + newLine
								+ result.getSongTitle() : item.title;
						// online is read as a flag: any non-zero value shows the online text.
						String onlineStatus = getString((result.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						streamingInfo = onlineStatus
								+ newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						streamingInfo = "";
					}
					trackInfoShoutcast = streamingInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Audio340015.this.showingTrackInfo = true;
					Audio340015.this.showDialog(2);
					Audio340015.this.differsFromLastUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: the active colour for SHUFFLE, and the plain shuffle icon in the
	 * inactive colour for any other mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
	 * redraws the icon. It stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it,
	 * and shows promptText only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String promptText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled again only when its order differs from the
				// activity's list after that list was shuffled above. With no activity playlist,
				// it is always shuffled.
				boolean different = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (different)
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (promptText != null) {
			if (promptText.length() > 0) {
				showToast(promptText);
			}
		}
	}

	/**
	 * Picks the icon for the mode: repeat-one in the active colour for ONE_TRACK, repeat in the
	 * active colour for ALL_TRACKS, and repeat in the inactive colour for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, then redraws the icon.
	 * It stores the mode under REPEAT_MODE for getRepeatMode and shows promptText only when it is
	 * non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String promptText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (promptText != null) {
			if (promptText.length() > 0) {
				showToast(promptText);
			}
		}
	}

	/**
	 * Both buttons go to confirmHandler, which tells them apart by its which argument.
	 * cancelHandler covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String confirmStatement,
			DialogInterface.OnClickListener confirmHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmStatement).setPositiveButton(android.R.string.ok, confirmHandler)
				.setNegativeButton(android.R.string.cancel, confirmHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when playing is true and the
	 * service is on this playlist. Each button is looked up if it is not cached yet.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri, and also for the uri recorded in lastFailedUrl.
	 */
	private boolean differsFromLastUrl(String uri) {
		return (uri != null) && !uri.equals(lastFailedUrl);
	}

	private static boolean enabled = true;

	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	/**
	 * Result of Playlist.isExpandable on the track arrays. When true, the playlist goes through
	 * the playlist manager instead of being built in onCreate. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * refreshing means the spinner is wanted but the refresh menu item did not exist yet, so
	 * onCreateOptionsMenu starts it later. needsRefresh decides whether the menu keeps its refresh
	 * item.
	 */
	private boolean refreshing;
	private boolean needsRefresh;
	/**
	 * Theme index from ThemeColors, used to pick the app name for share text.
	 */
	int themeIndex = -1;

	/**
	 * Dialog ids for showDialog. removeDialog(3) and showDialog(2) in showTrackInfo refer to these
	 * same values.
	 */
	private static final int MESSAGE_TRACK_INFO = 2;
	private static final int MESSAGE_TRACK_INFO_LOAD = 3;

	boolean showingTrackInfo;

	/**
	 * The uri for which differsFromLastUrl returns false, so a live stream with this uri opens its
	 * info dialog without a fetch. It is saved under "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	private View trackInfoView;

	private Playlist playlist;

	/**
	 * Codes 1 to 3 serve three roles: the sound type held in pendingRingtoneType, the permission
	 * request code, and the case labels in setAsSoundWithPermission. 50 is the result code for the
	 * write settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_ACCESS = 50;

	/**
	 * A sound request waiting for a permission answer. -1 in both fields means none is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * audioBound is set by the connection callback. bindRequested marks a bind in flight, so
	 * onStart binds only once and onStop unbinds even before the connection arrives.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	private boolean audioCacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Phase of the blinker: each tick shows the current time view when true and hides it when
	 * false, then flips.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post their
	 * dialog work through it.
	 */
	private final Handler uiHandler = new Handler();

	private PlaylistLoader activeBackgroundState;

	private int controlsColor;

	/**
	 * Display rotation, read once in onCreate.
	 */
	private int displayRotation = -1;

	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * On connect, takes the AudioService instance from the binder, refreshes the player, and
	 * reconciles playlists. If the service holds a non-empty list that isSameAs this one, the
	 * activity adopts the service's instance and gives it to the adapter, so both work on one
	 * object. A service with no list gets the activity's list, and a service holding another list
	 * is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			updatePlayerUi();
			if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist(); // playlist currently loaded in service
					if ((serviceList != null) && (serviceList.size() != 0)) {
						if (playlist.isSameAs(serviceList)) {
							playlist = serviceList;
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
					}
					// pendingAutoPlay is consumed here when the service connects after the
					// playlist exists. refreshTrackList consumes it when the order is reversed.
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * On connect, asks the cache service to load its records from Audio340015_cache.dat and starts
	 * a sync only if none is running. PlaylistManagerReceiver restarts the sync when a playlist
	 * arrives later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			cacheService.queueLoad("Audio340015_cache.dat");
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio340015.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			activeBackgroundState = null;
		}
	};

	/**
	 * Toggles the current time view on each tick, which gives the flashing time while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text. It reposts itself every 1000 ms
	 * only while the service is playing, so it ends by itself after a pause or stop. A position of
	 * -1 is passed to the seek bar unchanged and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the long-press menu for a row. Each entry's item id is the row position, and its
	 * group id picks the action in onContextItemSelected: 6 track info, 1 ringtone (only with a
	 * phone radio), 2 notification, 3 alarm, 4 share. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhoneRadio()) {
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
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Plays the tapped row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		final String event = getAnalyticsEvent();
		final String id = getString(R.string.Audio340015_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio340015_activity_title);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
	 * playlist with the fixed id, the current modes and this class name is first placed in the
	 * manager. Then EXPAND is sent with the array resource ids and SAVE_AFTER_EXPANDING, and the
	 * spinner starts. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio340015_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio340015/playlist_817945_548182_340015";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();

		Audio340015_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent
				.putExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio340015_track_files);
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio340015_track_titles);
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio340015_track_descriptions);
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio340015_track_types);
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
				"Audio340015_playlist.json");
		managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		startRefreshSpinner();
	}

	/**
	 * Returns the stored repeat mode, or OFF when none is stored. valueOf never yields null, so
	 * the playlist and service fallbacks run only when getSharedPreferences returns null. A stored
	 * string that names no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, for the shuffle mode under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row in this activity's preferences, along with the playlist's
	 * playback state and current index. refreshTrackList scrolls back to listIndex. When no row is
	 * fully visible the index is -1, and 0 is stored instead.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int playingTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", playingTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and that playlist isSameAs
	 * the service's. The receivers and controls use it to decide whether service state belongs to
	 * this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(currentPlaylist)) {
					playingThis = true;
				}
			}
		}
		return playingThis;
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's place in it. If the service
	 * holds a list that neither matches the activity's nor isSameAs newPlaylist, nothing is handed
	 * over. Otherwise, for a non-matching list, the index is carried over: the service list's own
	 * index if it still points at the service's current item, else that item's position in
	 * newPlaylist, found first by identity and then by uri. Example: index 4 points elsewhere,
	 * indexOf gives -1, indexOfUri gives 7, so newPlaylist moves to 7.
	 */
	private void transitionPlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null))
			return;
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare();

			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int trackIndex = currentPlaylist.getCurrentIndex();
				if ((trackIndex == -1)
						|| !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
								audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						trackIndex = newPlaylist.indexOf(item);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The playback state is copied whenever the service had a list, including after a
			// match.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * From API 23, writing system settings needs the user's grant, which Settings.System.canWrite
	 * checks. Earlier versions treat it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is available. PHONE_TYPE_NONE marks a device
	 * without one, which is offered no ringtone entry.
	 */
	private boolean hasPhoneRadio() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * If the refresh menu item exists, the spinner is shown now. Otherwise refreshing is set so
	 * that onCreateOptionsMenu shows it once the item is created.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Clears both the shown spinner and the deferred flag.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshing = false;
	}

	/**
	 * Refreshes the seek bar, times and buttons from the service, enabling the bar only while the
	 * service holds this playlist. With a track loaded, the bar's max becomes the duration, and a
	 * position or duration of -1 shows "0:00". progressUpdater is scheduled while playing. The
	 * seek listener is attached again on each call.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only while trackTitleView is unset, as
					// it is after playTrack or onStop clears it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionString = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionString);
					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek. The service moves only when it plays this
						// playlist, but the time text follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Sets the title line and records the text in statusText, which is saved and checked by the
	 * receivers.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A primaryColor of -1 leaves the controls background as it is. accentColor goes to
	 * applyThemeColors, which uses the same -1 convention.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			controlsColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Resolves activeColor and inactiveColor, then tints the controls. A -1 accent means none was
	 * given, so the toolbar_theme text colour is used; without that theme, activeColor keeps its
	 * previous value. inactiveColor is the theme's secondary text colour derived from activeColor,
	 * or activeColor itself without the theme. Shuffle and repeat get inactiveColor until their
	 * update methods retint them.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int metaTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (metaTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, metaTheme));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int metaTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (metaTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, metaTheme), activeColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * The lower-cased activity type plus "_event", giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio".toLowerCase()
				+ "_event";
		return event;
	}

	/**
	 * Return from the write settings screen (code 50). With the grant, the held sound request is
	 * retried through setAsSoundWithPermission, which still needs storage permission. Without it,
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_ACCESS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	 * Routes control clicks. Play gives the service the activity's playlist and starts it at the
	 * playlist's current index, or at 0 with no playlist. Prev and next go to the service only
	 * while it plays this playlist; otherwise they move the playlist's own index and redraw.
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				final String event = getAnalyticsEvent();
				final String titleText = getString(R.string.Audio340015_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
			switch (currentShuffleMode) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				break;
			case SHUFFLE:
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, so quick repeated prompts replace the shown text instead of queuing new
	 * toasts.
	 */
	private void showToast(String promptText) {
		if (promptText != null) {
			if (promptText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(promptText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Handles a context menu choice, where the item id is the row position and the group id is the
	 * action. Groups 1 to 3 set a sound, first asking for the write settings grant when
	 * canWriteSettings is false. 4 shares the row's text, 11 to 19 drive the cache or playback for
	 * that row, and 6 opens track info. Any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQUEST_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_ALARM, position);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String textToShare = buildItemText(selectedItem);
								// An item with neither title nor uri gives empty text, so the app
								// name is shared instead.
								if (textToShare.length() == 0) {
									textToShare = getString(
											R.string.listening_to,
											ThemeColors
													.getAppName(this, themeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					boolean logEvent = false;
					switch (groupId) {
					// 11 and 12 download the item, with and without autoplay. The bound cache
					// service is used directly; otherwise AudioCacheService is started with a
					// DOWNLOAD intent. Live streams and items that are not downloadable are
					// skipped.
					case 11:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								if (selectedItem.isDownloadable()) {
									if (!selectedItem.type.isLiveStream()) {
										logEvent = true;
										if (cacheService != null) {
											cacheService.downloadFile(selectedItem.uri, false, true);
										} else {
											Intent cacheIntent = new Intent(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
											cacheIntent.putExtra(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
													selectedItem.uri);
											cacheIntent.putExtra(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
													true);
											startService(cacheIntent);
										}
									}
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								if (selectedItem.isDownloadable()) {
									if (!selectedItem.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.downloadFile(selectedItem.uri, false,
													false);
										} else {
											Intent cacheIntent = new Intent(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
											cacheIntent.putExtra(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
													selectedItem.uri);
											cacheIntent.putExtra(
													"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
													false);
											startService(cacheIntent);
										}
										return true;
									}
								}
							}
						}
						break;
					// 13 cancels the item's download and needs a bound cache service.
					case 13:
						if ((playlist != null) && (cacheService != null)) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
								return true;
							}
						}
						break;
					// 14 and 15 play the row.
					case 14:
					case 15:
						playTrack(position);
						logEvent = true;
						break;
					// 16 pauses and 17 stops, each only when the row is the current track of the
					// playlist the service holds.
					case 16:
						if (audioService != null) {
							boolean playNext = false;
							if (playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist())) {
									playNext = playlist.isCurrentIndex(position);
								}
							}
							if (playNext) {
								audioService.trackIndex = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(playIntent);
								return true;
							}
						}
						break;
					case 17:
						if (audioService != null) {
							boolean stopNext = false;
							if (playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist())) {
									stopNext = playlist.isCurrentIndex(position);
								}
							}
							if (stopNext) {
								audioService.trackIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
						break;
					// 18 rewinds. The current track of the service's playlist is sought to 0. In
					// either case, the cache record's stored progress is reset to 0 when the cache
					// service is bound, and the list is then redrawn.
					case 18:
						if ((audioService != null) && (playlist != null)) {
							boolean changed = false;
							if (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.trackIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getUri(position), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					// 19 deletes the cached file, through the bound service or through a DELETE
					// intent.
					case 19:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(selectedItem.uri);
								} else {
									Intent cacheIntent = new Intent(
											"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
											selectedItem.uri);
									startService(cacheIntent);
								}
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
					}
					if (logEvent) {
						final String event = getAnalyticsEvent();
						final String id = getString(R.string.Audio340015_activity_title);
					}
					break;
				}
			} else if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(MESSAGE_TRACK_INFO_LOAD);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Holds the request in the pending fields, then sets the sound if external storage write
	 * permission is granted. Otherwise it asks for that permission, first through a confirm dialog
	 * when a rationale should be shown. ringtoneType (1 to 3) is the permission request code,
	 * which tells onRequestPermissionsResult which sound to set. Every refusal or cancel clears
	 * the pending fields.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio340015.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		} else {
			// Maps request codes 1, 2 and 3 to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
			// and TYPE_ALARM, then clears the pending fields.
			switch (ringtoneType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the track to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type. It refuses with a toast when external storage is not mounted, when the
	 * index is invalid, when the item is a live stream, or when a ringtone is asked for on a
	 * device without a phone radio.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expects RingtoneManager type values: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = 0;
		switch (soundType) {
		case 1:
			stringId = R.string.ringtone;
			break;
		case 2:
			stringId = R.string.notification_sound;
			break;
		case 4:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		String name = getString(stringId);
		return name;
	}

	/**
	 * Asks the user to open the system write settings screen for this package. OK starts it with
	 * REQUEST_WRITE_ACCESS, so onActivityResult resumes the held request. Negative, cancel or back
	 * clears it.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent canIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							canIntent.setData(Uri.parse("package:"
									+ "com.dradenor.MahmoudKhalilAlHusaryQuran"));
							startActivityForResult(canIntent, REQUEST_WRITE_ACCESS);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Inflates the controls and list and restores the saved dialog, title and refresh state, then
	 * gets the playlist. With the manager idle, an expandable playlist is loaded from its saved
	 * file and a plain one is built from the arrays at once. With the manager busy, a later
	 * broadcast brings the playlist, and only the refresh flags and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio340015_activity_title);

		// The stub is swapped for the music_controls layout before the button lookups below, which
		// search the inflated views.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton) findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeColors.getThemeId(this);
		}

		boolean gettingTrackInfo = false;
		// Each key read here is written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);
		}

		pendingAutoPlay = false;
		if (!Audio340015_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340015_track_types,
					R.array.Audio340015_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The max age passed to the manager is one day, 24 * 60 * 60 * 1000 = 86,400,000
				// ms. It is 0 while the info dialog is showing or its fetch is under way.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340015/playlist_817945_548182_340015";
				expander = expander.fromResources(this, R.array.Audio340015_track_files,
						R.array.Audio340015_track_titles, R.array.Audio340015_track_descriptions,
						R.array.Audio340015_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start while the manager is busy, only the refresh flags are derived from
			// the arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340015_track_types,
						R.array.Audio340015_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio340015_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Builds dialog 3, an indeterminate progress dialog whose cancel stops the running info task,
	 * and dialog 2, the track info view whose OK or cancel clears showingTrackInfo. Their content
	 * is filled in onPrepareDialog on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case MESSAGE_TRACK_INFO_LOAD:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio340015.this.removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		case MESSAGE_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share stays as an always-visible action while enabled. The refresh item stays only when
	 * needsRefresh, and a spinner deferred by startRefreshSpinner starts now that refreshMenuItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled) {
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

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels a running info task and drops pendingItem and the service reference.
	 */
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

    /**
     * Before the menu opens, checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
            	Playlist.ShuffleMode playlistMode = getPlaylistMode();
            	int id = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }            	
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
            	Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                	id = R.id.repeat_mode_single;
                	break;
                case ALL_TRACKS:
                	id = R.id.repeat_mode_all;
                	break;
                case OFF:
                default:
                	id = R.id.repeat_mode_off;
                	break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }            	
        }
        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

	/**
	 * Menu actions. Shuffle entries leave handled false, so the superclass also sees them; repeat
	 * entries count as handled only with a playlist. Refresh stores the scroll position and
	 * re-expands. Share builds its text from the service's now-playing text and remote uri, else
	 * from the playlist's current item, and falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			handled = true;
			savePosition();
			expandPlaylist();
			final String event = getAnalyticsEvent();
			final String id = getString(R.string.Audio340015_activity_title);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playIntent);
			}
			break;
		case R.id.share:
			handled = true;
			String textToShare = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)) {
					if (!title.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					boolean haveLink = audioItem.isRemote();
					if (haveLink) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += audioItem.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				textToShare = buildItemText(playlist.getCurrentItem());
			}

			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

			startActivity(shareIntent);
			break;
		}

		if (!handled) {
			boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Stores the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog before it is shown. For dialog 2, each info row is shown only when its text
	 * is non-empty, and the description's scroll offset is restored in a posted runnable so it
	 * runs after layout. For dialog 3, the fetch for pendingItem starts: StreamInfoTask for live
	 * streams, AssetInfoTask for assets, FileInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == MESSAGE_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {

						String trackInfoTitle = this.trackInfoTitle;
						if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
							trackInfoTitle = getString(R.string.track_has_no_title);
						}

						textView.setText(trackInfoTitle);
					}

					String info;
					View heading;
					View separator;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					separator = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					info = trackInfoArtist;
					if ((info != null) && (info.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(info);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					info = trackInfoAlbum;
					if ((info != null) && (info.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(info);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					info = trackInfoYear;
					if ((info != null) && (info.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(info);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					info = trackInfoShoutcast;
					if ((info != null) && (info.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(info);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					info = trackInfoDescription;
					if ((info != null) && (info.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(info);
							textView.setVisibility(View.VISIBLE);
						} else {
							return;
						}
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == MESSAGE_TRACK_INFO_LOAD) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastFailedUrl is not fetched again; the dialog
					// opens at once with an empty result.
					if (differsFromLastUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener infoLink;
						infoLink = new Audio340015DownloadListener(this, item);

						StreamInfoTask infoTask = new StreamInfoTask(infoLink);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener infoLink;
					infoLink = new Audio340015TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetFileDescriptor afd = null;
						AssetInfoTask infoTask = new AssetInfoTask(infoLink);
						trackInfoTask = infoTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets are opened under the playlist folder. For example, folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							afd = getAssets().openFd(uri);
							infoTask.execute(afd);
						} catch (IOException x) {
							x.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio340015ShowInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask infoTask = new FileInfoTask(infoLink);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and unable_to_get_track_info
				// is shown.
				if (uiHandler != null) {
					// With no pending item, the error task is posted through uiHandler instead of
					// starting a fetch.
					uiHandler.post(new Audio340015TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * requestCode is the sound type set by setAsSoundWithPermission. The sound is set only when
	 * the first result is a grant, and the pending fields are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is read again: re-expanded when
	 * the manager reports EXPANDED, or loaded with a one-day age limit when it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus;
			playlistStatus = Audio340015_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the activity as retaining an instance. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the info view and
	 * stored only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem item = pendingItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View view = trackInfoView;
			if (view != null) {
				View scrollView = view.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService once per start, using bindRequested so repeated starts do not bind twice.
	 * It binds the cache service, registers each of the three receivers not yet registered, then
	 * refreshes the controls. onStop releases all of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
						null, this, AudioService.class);
				startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter matcher = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, matcher);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter matcher = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, matcher);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter matcher = new IntentFilter(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			matcher.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, matcher);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * and unbinds both services. It stops the blinker with the time left visible, unregisters the
	 * receivers, and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio340015_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		unbindService(cacheConnection);
		audioCacheBound = false;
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
		stopRefreshSpinner();
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.SAVE",
				null, this, Audio340015_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
				"Audio340015_playlist.json");
		Audio340015_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * On first use, creates the list adapter with this activity as its context menu and click
	 * listener; later calls point the existing adapter at the current playlist. It then scrolls to
	 * the row stored by savePosition. If autoplay is pending, it starts track 0 when the service
	 * is stopped, or paused on another playlist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;
		Object adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, Audio340015.this, Audio340015.this, playlist,
					R.layout.audio_list_row_audio340015);
			recyclerView.setAdapter((RecyclerView.Adapter) adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
			boolean playModeMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			} else if (audioService.isPaused() && !playModeMatch) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Makes trackIndex the playlist's current track. When the adapter has an item there and the
	 * service is bound, it gives the service the playlist and a play intent carrying TRACK_INDEX.
	 * trackTitleView is cleared so updatePlayerUi takes the title from the service again. When not
	 * yet bound, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				trackTitleView = null;
				if (!audioBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}
}
