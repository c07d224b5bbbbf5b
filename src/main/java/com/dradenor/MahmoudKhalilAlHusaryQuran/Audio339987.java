/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and a seek
 * bar, drives playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. The playlist is either built from resource arrays in onCreate or supplied by
 * Audio339987_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies. isPlaylistActive
 * is true when the service holds this same list, and it decides whether controls and player
 * broadcasts act through the service or only on the local list. onStart binds both services and
 * registers three receivers, and onStop releases them, so every service use null-checks. Shuffle
 * and repeat modes persist in shared preferences.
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

import com.dradenor.MahmoudKhalilAlHusaryQuran.AudioService.PlaybackState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.CacheItem.CacheState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * clicks and row context menus; refreshList passes this activity in those roles when it creates
 * the adapter.
 */
public class Audio339987 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	static private boolean adsEnabled = true;
	/**
	 * Static, so one policy object serves every instance; shouldShowAds asks it with the key
	 * "none".
	 */
	static private AdPolicy adGate = new AdPolicy();
	private int controlsColor; 
	
	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog: 3 is the
	 * progress dialog shown while track info is fetched, and 2 is the dialog that then shows the
	 * result.
	 */
	private static final int
		PLAYLIST_INFO_DIALOG = 2,
		GETTING_PLAYLIST_INFO_DIALOG = 3;

	/**
	 * Keys in the shared preference file used by setShuffleMode, setRepeatMode and the two load
	 * methods; the stored values are enum constant names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy; binding is
	 * asynchronous, so every use must allow for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * cacheService is set on connect and cleared in onStop; row actions that find it null fall
	 * back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlaylistLoader cacheLoader;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * When true, whichever of refreshList and onServiceConnected first finds both a playlist and a
	 * service starts track 0 and clears the flag, so this start happens at most once.
	 */
	private boolean needsPlaylistLoad;
	
	private View trackInfoView; // dialog view
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog, so a recreated dialog opens where the user left it.
	 */
	int trackInfoScrollY;
	
	/**
	 * These strings are what the info dialog shows; setTrackInfo fills them, and they are saved
	 * and restored with the instance state so the dialog can be rebuilt after recreation without
	 * fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * infoTask is the running fetch, pendingInfoItem is the track being fetched (kept in saved
	 * state), and showingTrackInfo tells whether the result dialog is open.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingInfoItem;
	boolean showingTrackInfo;

	/**
	 * hasNewTrackUrl refuses to query this url again; volatile so a write made on a worker thread
	 * is seen on the main thread.
	 */
	volatile String lastFailedUrl;

	/**
	 * At most one scan runs at a time: a new playlist cancels the old scan before starting
	 * another, and onStop cancels and clears it.
	 */
	private CacheUpdateTask cacheTask;
	private boolean retainedInstance;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. The flag also survives recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh menu item and is true only for an expandable playlist;
	 * playlistExpandable also gates saving in onStop and reloading in onRestart.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	int themeId = -1;

	/**
	 * A ringtone request waiting on a permission: the code (1 ringtone, 2 notification, 3 alarm)
	 * and the row position, both -1 when nothing is pending. They must survive until the
	 * permission or settings answer arrives.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private Toast toast = null;

	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	private String statusText;

	/**
	 * serviceBound is true between connect and disconnect or onStop; bindRequested is true from
	 * the bindService call until onStop. Together they keep onStart and playTrack from binding
	 * twice and keep onStop from unbinding a connection that was never requested.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private boolean blinkState = false;
	/**
	 * Created on the main thread together with the activity, so runnables posted from worker
	 * callbacks run on the main thread, where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;

	/**
	 * Called on the main thread once the bind requested in onStart or playTrack completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			/*
			 *  Get an instance of the AudioService to interact with
			 *  this activity.
			 */
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// Refreshes the seek bar, times and buttons as soon as the service is known, since no
			// broadcast redraws them on connect.
			updatePlayerUi();

			// Resumes the paused-time blink for a list the service is already paused on;
			// broadcasts alone would not report a pause that happened before the bind.
			if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			
			/*
			 * If the AudioService has no playlist yet, load ours into it.
			 * If it already has the same playlist, take over the service's copy.
			 * Playback is not started here.
			 */
			
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null == servicePlaylist || 0 == servicePlaylist.size()) {
					// The service does not yet have a playlist. Load ours.
					audioService.setPlaylist(playlist);
					// With trackIndex 0 and auto-play off, handing the list over does not start
					// playback.
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopts the service's object so that index, order and state changes made by
					// either side are seen by both; the adapter is pointed at the same object so
					// the rows reflect it.
					if (playlist.isSameAs(servicePlaylist)) {
						// The service has the correct playlist loaded,
						// so use the service's copy, but do not start playing.
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Track 0 is played only after the lists are settled, so it plays against the
				// right list.
				if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}

			}
			
			// The icons are read from the stored preferences rather than the playlist, so they
			// match what the menus show.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Bound on every onStart and unbound on every onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			// Asks the cache service to load this activity's cache file before the scan reads
			// cache entries.
			cacheService.queueLoad("Audio339987" + "_cache.dat");
			// If the playlist broadcast has already started a scan, a second one is not started.
			if (null == cacheTask) {
				cacheTask = new CacheUpdateTask();
				cacheTask.activity = Audio339987.this;
				cacheTask.execute();
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (null != currentTimeView) {
				// Each tick shows the view when blinkState is true and then flips the flag, so
				// consecutive ticks alternate between visible and invisible; stopBlinking restores
				// visibility afterwards.
				int visibility = blinkState?View.VISIBLE:View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
		    	blinkState = !blinkState;
			}
        }
	});

	/**
	 * Refreshes the seek bar and current time once a second while the service plays. It reposts
	 * itself only while isPlaying is true, so a pause or stop ends the loop until updatePlayerUi
	 * posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null == audioService) return;
			if (null == seekBar) return;

			int trackPosition = audioService.getPosition();
			// -1 stands for no known position; the text then reads 0:00.
			if (-1 != trackPosition) {
				seekBar.setProgress(trackPosition);
				String trackTime = TimeFormatter.format(trackPosition);
				setCurrentTimeText(trackTime);
			} else {
				seekBar.setProgress(trackPosition);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				// Posting on the seek bar runs the next tick on the main thread.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Row menu items carry the row position as the item id and the action as the group id. An id
	 * of -1 means the item is not a row action, so it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (-1 == position)
        	return super.onContextItemSelected(item);
        
        boolean useDefault = false;
        boolean logEvent = false;
        Intent intent = null;
        AudioItem trackItem;
        boolean isCurrent;
        // Groups 1 to 3 set the ringtone, notification or alarm sound and share one path. With the
        // system write-settings grant they go to the storage-permission step; without it the user
        // is first sent to the settings screen. Both paths store the request code and position
        // until an answer arrives.
        switch (item.getGroupId()) {
    	case 1:
    		// ringtone
    		if (ringtoneEnabled) {
    			// See if we have permission to write to settings:
    			if (canWriteSettings()) {
    				requestRingtonePermission(1, position);
    			} else {
    				requestSettingsPermission(1, position);
    			}
    		}
    		break;

    	case 2:
    		// Notification sound
    		if (notificationEnabled) {
    			// See if we have permission to write to settings:
    			if (canWriteSettings()) {
    				requestRingtonePermission(2, position);
    			} else {
    				requestSettingsPermission(2, position);
    			}
    		}
    		break;
    		
    	case 3:
    		// Alarm sound
    		if (alarmEnabled) {
    			// See if we have permission to write to settings:
    			if (canWriteSettings()) {
    				requestRingtonePermission(3, position);
    			} else {
    				requestSettingsPermission(3, position);
    			}
    		}
    		break;
    		
    	case 4:
    		// Share
    		if (shareEnabled) {
    			if(null != playlist) {
    				// For sharing, buildTitle returns an empty string when the item gives nothing
    				// to say, and the text then falls back to listening_to with the app name.
    				AudioItem selectedItem = playlist.getItem(position);
    				if (null != selectedItem) {
        				String urlString = buildTitle(selectedItem);
    					String trackTime;
    					if (0 == urlString.length()) {
    						trackTime = getString(R.string.listening_to, 
    								ThemeColors.getAppName(this, themeId));
    					} else {
    						trackTime = urlString;
    					}
    					intent = new Intent(android.content.Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTime);
    				} else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    				
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			
				if (null != intent) {
					startActivity(intent);
				}
    		}
    		break;

    	// Only records the item and opens the progress dialog; onPrepareDialog for that dialog
    	// starts the actual fetch.
    	case 6:
			// Show track info box
			if (null != playlist) {
				trackItem = playlist.getItem(position);
				if (null != trackItem) {
					trackItem.type.isLiveStream();
					pendingInfoItem = trackItem;
					showDialog(GETTING_PLAYLIST_INFO_DIALOG);
				}
			}
			break;
			
		case 11:
			// download, play when done
			if (null == playlist) break;
			trackItem = playlist.getItem(position);
			if (null == trackItem) break;
			// Live streams and items not marked downloadable have no file to fetch, so both
			// download cases skip them.
			if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) break;
			
			// The third argument is auto-play: true here, matching the AUTOPLAY extra of the
			// intent sent when the cache service is not bound.
			if (null != cacheService) {
				cacheService.downloadFile(trackItem.uri, false, true);
			} else {
				// Without a bound cache service the request goes out as an intent, which starts
				// the service if needed.
				intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
				startService(intent);
			}
			logEvent = true;
			break;
			
		case 12:
			// download only
			if (null == playlist) break;
			trackItem = playlist.getItem(position);
			if (null == trackItem) break;
			if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) break;
			
			if (null != cacheService) {
				cacheService.downloadFile(trackItem.uri, false, false);
			} else {
				intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 13:
			// cancel download
			if (null == playlist) break;
			// Cancelling needs the bound service; unlike downloading and deleting, it has no
			// intent fallback.
			if (null == cacheService) break;
			trackItem = playlist.getItem(position);
			if (null == trackItem) break;
			
			cacheService.cancelDownload(trackItem.uri);
			break;
			
		case 14: // play
		case 15: // play this track
			playTrack(position);
			logEvent = true;
			break;
			
		case 16:
			// pause
			if (null == audioService) break;
			if (null == playlist) break;
			isCurrent = isPlaylistActive();
			// Pause and stop act only when this row is the track the service is on for this same
			// list; otherwise the item does nothing.
			if (isCurrent && playlist.isCurrentIndex(position)) {
        		audioService.trackIndex = 0;
        		audioService.setAutoPlay(false);
    			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(intent);
			}
			
			break;
			
		case 17:
			// stop
        	if (null == audioService) break;
        	if (null == playlist) break;
        	
    		isCurrent = isPlaylistActive();
			if (isCurrent && playlist.isCurrentIndex(position)) {
        		audioService.trackIndex = 0;
        		audioService.setAutoPlay(false);
    			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
			}
			break;
			
		case 18:
			// rewind to start of track
        	if (null == audioService) break;
        	if (null == playlist) break;
        	
        	boolean changed = false;
        	
    		isCurrent = isPlaylistActive();
			// Rewind seeks the player to 0 when the row is the service's current track. Whenever
			// the cache service is bound, it also resets the stored progress for that uri to 0,
			// whether or not the row is current.
			if (isCurrent && playlist.isCurrentIndex(position)) {
        		audioService.trackIndex = 0;
        		audioService.setAutoPlay(false);
        		audioService.seekTo(0);
		        if (null != cacheService) {
		        	cacheService.setItemProgress(playlist.getUri(position), 0);
		        }
				changed = true;
			} else if (null != cacheService) {
	        	cacheService.setItemProgress(playlist.getUri(position), 0);
				changed = true;
			}
			// The rows are redrawn only when something was reset.
			if (changed) {
	            RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (null != adapter) adapter.notifyDataSetChanged();
			}
			break;
			
		case 19:
			// delete cached file
			if (null == playlist) break;
			trackItem = playlist.getItem(position);
			if (null == trackItem) break;
			
			if (null != cacheService) {
				cacheService.deleteCachedFile(trackItem.uri);
			} else {
				intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
				startService(intent);
			}
			break;
			
        default:
        	useDefault = true;
        	break;
        }

        // Unknown groups go to the superclass, which decides whether the item was handled.
        if (useDefault)
               return super.onContextItemSelected(item);

        if (logEvent) {
			eventName();
			getString(R.string.Audio339987_activity_title);
        }
        return true;
	}
	
	/**
	 * True for a non-null url that differs from lastFailedUrl; while lastFailedUrl is null, every
	 * non-null url counts as new.
	 */
	private boolean hasNewTrackUrl(String trackUrl) {
		return (null != trackUrl && !trackUrl.equals(lastFailedUrl));
	}
	
	/**
	 * Worked formats: title T, album A, year Y gives "T (A, Y)". Artist R and year Y give "T (R,
	 * Y)". Year alone gives "T (Y)". No extras gives "T". A shareable item adds " " and its url.
	 * An empty title uses the url alone. A non-empty result is put into the listening_to string;
	 * an empty one is returned as "", so the caller falls back to the app name.
	 */
	private String buildTitle(AudioItem forItem) {
		
		// Stays empty only when the item is null or has neither a title nor a url, which makes the
		// method return "".
		String detail = "";
        
        if (null != forItem) {
        	String title = forItem.title;
	    	if (null != title && title.length() > 0) {

        		String album = forItem.album;
		        String artist = forItem.artist;
		        String year = forItem.year;

		        boolean 
		        	hasAlbum = album != null && album.length() > 0,
		        	hasArtist = artist != null && artist.length() > 0,
		        	hasYear = year != null && year.length() > 0;
	
    	    	if (hasAlbum || hasArtist || hasYear) {
    	    		// title (album, artist, year) with whatever parts are available
    	    		String line = title + " (";
    				if (hasAlbum) {
    					line = line + album;
    	    			// With an album, the artist and year follow in that order: title T, album
    	    			// A, artist R and year Y give "T (A, R, Y)".
    	    			if (hasArtist) {
        	    			line = line + ", " + artist;
        	    		}
    	    			if (hasYear) {
    	    				line = line + ", " + year;
    	    			}
    				} else if (!hasArtist) {
    	    			// Reached only with no album and no artist, so the outer test guarantees a
    	    			// year here and the result is "T (Y)".
    	    			if (hasYear) {
    	    				line = line + year;
    	    			}
    				} else {
    					line = line + artist;
    	    			if (hasYear) {
    	    				line = line + ", " + year;
    	    			}
    				}
    	    		title = line + ")";
    	    	}

    	    	// The title is non-empty in this branch, so a remote item always gets one space
    	    	// and then its uri: title "T" and uri U give "T U".
    	    	if (forItem.isRemote()) {
    	    		detail = (title.length() > 0 ? title + " " : title) + forItem.uri;
    	    	} else {
    	    		detail = title;
    	    	}
	    	} else {
	    		String urlString = forItem.uri;
	    		if (null != urlString && urlString.length() > 0) {
	    			detail = forItem.uri;
	    		}
	    	}
        }

        return detail.length() > 0 ? getString(R.string.listening_to, detail) : "";
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting a stored copy
	 * no older than maxAge milliseconds. onCreate and onRestart pass 24 × 60 × 60 × 1000 =
	 * 86,400,000 (one day); onCreate passes 0 while track info is shown or being fetched. The
	 * outcome comes back as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.LOAD", 
				null, this, Audio339987_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339987_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Checks run in order, and each failure ends with a toast: external storage mounted, a
	 * playlist, a valid position, not a live stream, and a phone when the type is ringtone. Only
	 * after all of them is the item, the playlist folder and the type handed to
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		// hand the selected track to the service that sets it as ringtone, notification or alarm sound
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if (null != playlist) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (null != selectedItem) {
					
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Notification and alarm sounds are still allowed without telephony; only the
					// ringtone type is refused.
					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							// don't allow setting as ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Registered in onStart for the service's set and error broadcasts and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
	    	}
	    }
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Applies the manager's results. A loaded or expanded list replaces the local one, a failed
	 * load triggers expansion from resources, and an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	String action = intent.getAction();
	    	if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// See if service has the same playlist as ours:
	    		boolean sameList = true;
	    		// sameList is false when there is no service or the service holds a different
	    		// non-null list. A service with no list counts as the same, so it receives the new
	    		// one below.
	    		if (null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSameAs(playlist))) {
	    			sameList = false;
	    		}
	    		
	    		// Keep the user's shuffle and repeat settings on the new list.
	    		RepeatMode repeatMode = loadRepeatMode();
	    		ShuffleMode shuffleMode = loadShuffleMode();

	    		Playlist newPlaylist = Audio339987_PlaylistManager.getCurrentPlaylist();
	    		if (null != newPlaylist) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		// Pushes the new list to the service and carries its current track over before
		    		// the rows are rebound.
		    		syncPlaylistState(playlist);
		    		refreshList();
		    		// The list can arrive after the cache connection.
		    		if (null != cacheService) {
		    			// A running scan reads the old list, so it is cancelled and a fresh one is
		    			// started. Without a bound cache service, cacheConnection starts the scan
		    			// when it connects.
		    			if (null != cacheTask) {
		    				cacheTask.cancel(true);
		    			}
		    			cacheTask = new CacheUpdateTask();
		    			cacheTask.activity = Audio339987.this;
		    			cacheTask.execute();
		    		}
		    		updateModeIcons();
		    		// Writes the freshly loaded list, with its modes and current index applied,
		    		// back through the manager.
		    		savePlaylist();
		    		
		    		// With a matching service list, the service gets this object as well, with
		    		// trackIndex 0 so nothing starts.
		    		if (sameList) {
		    			audioService.setPlaylist(playlist);
		    			audioService.trackIndex = 0;
		    		}
		    		
		    		updatePlayerUi();

		    		if (null != audioService && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
		    			startBlinking();
		    		}
    			}
	    		
	    	} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// A failed load falls back to building the list from the resource arrays; that
	    		// answer arrives as PLAYLIST_EXPANDED or ERROR.
	    		expandPlaylist();
	    	} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		
	    		// Same steps as for a loaded list, except that nothing is saved here
	    		// (expandPlaylist asks the manager to save after expanding) and the spinner
	    		// started by expandPlaylist is hidden.
	    		boolean sameList = true;
	    		if (null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSameAs(playlist))) {
	    			sameList = false;
	    		}
	    		
	    		// Keep the user's shuffle and repeat settings on the new list.
	    		RepeatMode repeatMode = loadRepeatMode();
	    		ShuffleMode shuffleMode = loadShuffleMode();

	    		Playlist newPlaylist = Audio339987_PlaylistManager.getCurrentPlaylist();
	    		if (null != newPlaylist) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		syncPlaylistState(playlist);
		    		refreshList();
		    		if (null != cacheService) {
		    			if (null != cacheTask) {
		    				cacheTask.cancel(true);
		    			}
		    			cacheTask = new CacheUpdateTask();
		    			cacheTask.activity = Audio339987.this;
		    			cacheTask.execute();
		    		}
		    		updateModeIcons();
		    		
		    		if (sameList) {
		    			audioService.setPlaylist(playlist);
		    			audioService.trackIndex = 0;
		    		}
        		}
	    		hideRefreshSpinner();
	    		
	    	} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		
	    	} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// PlaylistStatus.valueOf throws if the status is not an exact constant name.
	    		String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
	    		if (null != statusString) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	    			switch (status) {
	    			case ERROR_SAVING:
	    			case ERROR_LOADING:
	    	    		break;
	    			// Only an expansion error has a visible effect: the spinner started by
	    			// expandPlaylist stops. Load and save errors change nothing here.
	    			case ERROR_EXPANDING:
	    				hideRefreshSpinner();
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
	 * Mirrors the player service's broadcasts into the controls, the title and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {

	    	final String action = intent.getAction();

	    	// Broadcasts about another list are ignored, so a different playlist playing in the
	    	// same service does not change this screen.
	    	if (!isPlaylistActive()) return;
	    	
	        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
	        	
        		String playbackState = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
        		intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            	// The state extra must be an exact PlaybackState name; a missing or unknown one
            	// makes valueOf throw.
            	PlaybackState state = PlaybackState.valueOf(playbackState);
				switch (state) {
				case Preparing:
					if (null != audioService) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
			        if (null != seekBar) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// On stop, the bar and time go to 0 and the title is cleared, unless the title
					// already shows the no_track text.
					seekToStart();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (null != statusText) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
		            updatePlayerUi();
		            updatePlayPauseButtons(true);
		            stopBlinking();
					break;
				case Paused:
					// if paused, show Play button, and not the Pause button.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws all rows, since the rows show the state of the
				// current track.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
	        	
	        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
	        	
        		if (null != seekBar) {
        			// Position broadcasts set the bar and time directly; 0 is used when the extra
        			// is missing.
        			int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
        			
					String trackTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(trackTime);
        		}
	        	
	        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	
        		String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
        		
        		// Empty text shows no_track. While the service is stopped, any other text is
        		// replaced by an empty title unless the title currently reads no_track, so a
        		// stopped player does not bring back an old title.
        		if (null == text || 0 ==text.length()) {
        			text = getString(R.string.no_track);
        		} else {
        			if (null != audioService && audioService.getState() == PlaybackState.Stopped) {
        				if (null != statusText) {
        					if (!statusText.equals(getString(R.string.no_track))) {
        						text = "";
        					}
        				}
        			}
        		}
        		setTrackTitle(text);
	        	
	        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
	        	
        		String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
        		if (null != message) {
        			setTrackTitle(message);
        		}
	        }
	    }
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		 return "Audio".toLowerCase() + "_event"; 
	}

	/**
	 * Each entry gets the row position as item id and the action as group id, the two values
	 * onContextItemSelected switches on. The info entry is added only for an existing item, and
	 * the ringtone entry only on a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (null != track) {
				menu.setHeaderTitle(track.title);
	
				// add info selector here:
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
	    	if (ringtoneEnabled && this.hasTelephony()) {
	    		menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationEnabled) {
	    		menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmEnabled) {
	    		menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareEnabled) {
	    		menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio339987_activity_title);
	}

	// Set the color based on the theme:

	private void applyThemeColors(int activeColor) {
		if (-1 == activeColor) {
			// No active color specified; derive it from the toolbar theme, if any.
			int toolbarThemeId = ThemeUtils.resolveResourceId
		            (this, R.attr.toolbar_theme);
			if (0 != toolbarThemeId) {
				activeColor = ThemeUtils.getTextColor
						(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeIconColor = activeColor;
			}
		} else {
			activeIconColor = activeColor;
		}

		inactiveIconColor = activeIconColor;

		// With a toolbar theme, the inactive color is a tint of the active color.
		int toolbarThemeId = ThemeUtils.resolveResourceId
	            (this, R.attr.toolbar_theme);
		if (0 != toolbarThemeId) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor
					(ThemeUtils.getThemedContext(this, toolbarThemeId), activeIconColor);
		}

		ImageView iconView;

		iconView = (ImageView)findViewById(R.id.play);
		if (null != iconView) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);
		if (null != iconView) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(activeIconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(activeIconColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);
		if (null != iconView) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.next);
		if (null != iconView) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != iconView) {
    		iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != iconView) {
        	iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(activeIconColor);
		}

	}

	/**
	 * Used when the app lacks the write-settings grant. On OK, the system screen for managing this
	 * package's write-settings grant opens with request code 50, and onActivityResult takes the
	 * request up again. Cancel, Back or any other button clears the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		// show dialog which will allow user to grant the permission in the settings:
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {
				switch(choice) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
					startActivityForResult(intent, 50 );
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

		});
	}
	
	/**
	 * Code 50 is the return from the settings screen. If the grant is now present, the stored
	 * request goes on to the storage-permission step; if not, it is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case 50:
			// returned from settings request
        	if (canWriteSettings()) {
        		// re-request the ringtone
        		if (pendingRequestCode != -1) {
	        		if (pendingItemIndex != -1) {
	        			requestRingtonePermission(pendingRequestCode, pendingItemIndex);
	        		}
        		}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
        }
        // Every result, code 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

	/**
	 * Plays the given row. It moves the local index, and then, when the adapter has an item there
	 * and the service exists, gives the service this list and sends a play intent carrying the
	 * position. If not yet bound, that same intent is used to bind, and the UI update is left to
	 * onServiceConnected.
	 */
	private void playTrack(int position) {
		
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		
	    // trackList must already exist; onCreate sets it.
	    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
	    AudioItem item = null;
	    if (null != adapter) {
	       	item = (AudioItem)adapter.getItem(position);
	    }
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
    		audioService.trackIndex = 0;

    		audioService.setAutoPlay(false);
    			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing the cached title view makes updatePlayerUi take the title from the
			// service's now-playing text again.
			trackTitleView = null;
            // Returns right after binding, because onServiceConnected redraws the controls once
            // the connection is made.
            if (!serviceBound) {
            	bindRequested = true; 
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
        	// service is bound but perhaps not started yet.
        	updatePlayerUi();
		}
	}

	/**
	 * Asks the manager to expand the list from the four resource arrays and to save it to the
	 * playlist file when done. The list built here from the id, source, modes and owner class is
	 * published as the manager's current list before the request is sent. The spinner stays until
	 * PLAYLIST_EXPANDED or an expansion ERROR arrives.
	 */
	private void expandPlaylist() {

		// Notify the Playlist Service that we want to expand this list:
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio339987_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio339987/playlist_817945_548182_339987";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio339987_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339987_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339987_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339987_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339987_track_types);		
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339987_playlist.json");  // remember the whole playlist
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();
	}

	/**
	 * Runs off the main thread and reads the activity's fields only once. activity must be set
	 * before execute. The Boolean result says whether any cache entry changed, and only then is
	 * the list redrawn.
	 */
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Must be assigned before execute; the background thread reads playlist, cacheService and
		 * audioService from it once.
		 */
		Audio339987 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			if (null != playlist && null != cache) {
				// cacheOnComplete lets an entry keep its saved mark while its file is on disk;
				// useQueue lets queued items start downloading.
				boolean cacheOnComplete = CacheSettings.isCacheEnabled();
				boolean useQueue = CacheSettings.isAutoDownloadEnabled();
				if (null != audioService) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the rows are compared against an empty
					// item instead of the service's track.
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem trackToQueue = playlist.getItem(i);
						
						if (null != trackToQueue) {
							String url = trackToQueue.uri;
							boolean isSameAsCurrent = trackToQueue.isSameAs(currentItem);
							if (cache.hasItem(url)) {
								CacheItem cachedItem = cache.getItem(url); 
								// A saved mark stays only while caching is on and the file exists.
								// For example, saved true with caching off becomes false, and
								// saved true with caching on but no file at getItemPath also
								// becomes false.
								if (cachedItem.saved && !(cacheOnComplete && activity.isCachedOnDisk(cache, url))) {
									cache.setItemSaved(url, false);
									updated = true;
								}
								CacheState thisState = cachedItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live are started without auto-play.
								if (useQueue && thisState == CacheState.QUEUED) {
									if (trackToQueue.isDownloadable() && !trackToQueue.type.isLiveStream()) {
										cache.downloadFile(trackToQueue.uri, false, false);
									}
								} else if ((thisState == CacheState.PLAYING || thisState == CacheState.STREAMING)
										&& (!isCurrent || !isSameAsCurrent)) {
									// no longer the current track
									cache.setItemState(url, CacheState.STOPPED);
									updated = true;
								}
							}
							// Mark the current track as streaming, playing or paused.
							if (isCurrent && isSameAsCurrent) {
								// The current track is marked STREAMING or PLAYING while the
								// service plays and PAUSED while it is paused; any other service
								// state leaves the entry as it was.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setItemState(url, CacheState.STREAMING);
									} else {
										cache.setItemState(url, CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									cache.setItemState(url, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// no audio service yet
					int size = playlist.size();
					// Without a player service, only the saved marks are checked, by the same rule
					// as above.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem trackToQueue = playlist.getItem(i);
						
						if (null != trackToQueue) {
							String url = trackToQueue.uri;
							if (cache.hasItem(url) && cache.getItem(url).saved
									&& !(cacheOnComplete && activity.isCachedOnDisk(cache, url))) {
								cache.setItemSaved(url, false);
								updated = true;
							}
						}
					}
				}
			} else if (null != playlist) {
				// no cache service yet
				AudioCacheService cacheService = activity.cacheService;
			}
			
			// Tells onPostExecute whether any entry changed.
			return new Boolean(updated);
		}

        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	// A cancelled scan, or one that changed nothing, leaves the rows as drawn.
        	if (isCancelled()) return;
        	if (false == (Boolean)result) return;
        	
    		if (null != activity.trackList) {
    			RecyclerView.Adapter adapter = activity.trackList.getAdapter();
    			if (null != adapter) {
	            	adapter.notifyDataSetChanged();
            	}
    		}
        }
	}

	/**
	 * Links the adapter to the current playlist, creating it with the row layout on first use. It
	 * then scrolls to the row savePosition stored under "listIndex", or to 0 when nothing is
	 * stored.
	 */
	private void refreshList() {
		
		if (null == trackList) return;

		// ensure the adapter has been linked to this data:
		
		if (null == trackList.getAdapter()) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339987));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (null != settings) {
            int listIndex = settings.getInt("listIndex", 0);
            if (null != layoutManager)
            	layoutManager.scrollToPosition(listIndex);
		}
		
		// If the list needed to be loaded for the first time,
		// start playing the first track in the list:
		
	    if (needsPlaylistLoad && null != playlist && null != audioService) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			// Track 0 starts only when the service is stopped, or paused on a different list;
			// playback of this same list is not restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
	    	
	    	needsPlaylistLoad = false;
		}

	}

	/**
	 * Stores the first fully visible row under "listIndex", together with the playback state name
	 * and current index under "playerState" and "currentTrack", in this activity's own
	 * preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
	 * and that is stored as 0.
	 */
	private void savePosition() {
		if (null != layoutManager) {
			// store position:
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == listIndex) listIndex = 0;
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (null != settings) {
				SharedPreferences.Editor editor = settings.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex); 
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and isSameAs matches them; controls and broadcasts use it to
	 * choose between the service and the local list.
	 */
	private boolean isPlaylistActive() {
		return (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean result;
		
		// From API 23, writing system settings needs the user's special grant; earlier versions
		// have no such check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Second step of a sound request. With the storage permission already granted, it runs
	 * setAsSound for code 1, 2 or 3 and clears the pending request. Otherwise the permission is
	 * requested with the same code, after an explanation dialog when the system says one should be
	 * shown, and onRequestPermissionsResult finishes the job.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch(choice) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code, which equals requestCode, so the answer lands
							// in the matching case of onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio339987.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		switch(requestCode) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

    /**
     *  If user confirms, takes the specified action. Otherwise,
     *  simply ignore the request.
     * 
     * @param message - message to show to the user
     * @param listener - takes the appropriate action.
     * @param cancelListener - when user presses 'Back'
     */
    
    private void showConfirmDialog(String message,
    		DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	// The same listener receives both buttons and tells them apart by the button constant it
    	// is passed.
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Play and pause get opposite visibility, and pause shows only when the service plays and this
	 * list is its list. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean amPlaying) {

		boolean showPause = amPlaying && isPlaylistActive();

		if (null == playButton) {
	        playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (null != playButton) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
		}
		
		if (null == pauseButton) {
	       	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
       	
       	if (null != pauseButton) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
       	}

	}

	/**
	 * True only when the url is non-empty and a file exists at the path the cache service gives
	 * for it.
	 */
	private boolean isCachedOnDisk(AudioCacheService cacheService, String url) {
		return null != cacheService && null != url && url.length() > 0
				&& new File(cacheService.getItemPath(url)).exists();
	}

	/**
	 * A result counts as missing when it is null or the same object DownloadResult.empty()
	 * returns. With a result, a non-empty server song title is added to the title after two line
	 * breaks, and the server text lists status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are always cleared, so onPrepareDialog
	 * hides those sections.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String serverInfo;
		if (null != result && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle() : item.title;
			serverInfo = 
				getString(result.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
				getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			serverInfo = "";
		}
		trackInfoShoutcast = serverInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// Remove the progress dialog and show the track info
	// with info received from the server.

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		
		// Called from fetch callbacks; the fetch state is cleared at once, and the dialog work is
		// posted to the main thread.
		infoTask = null;
		pendingInfoItem = null;

		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds a fresh one next time; the scroll offset restarts at the top.
					Audio339987.this.removeDialog(Audio339987.GETTING_PLAYLIST_INFO_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio339987.this.showDialog(Audio339987.PLAYLIST_INFO_DIALOG);
					hasNewTrackUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the player service. When the service's list does not match the current
	 * local list but is the same list as newPlaylist, the service's current track is located in
	 * newPlaylist and made current there. When it matches neither, the method returns and the
	 * service keeps its list. Unless the method returns early, the service's playback state is
	 * first copied into newPlaylist.
	 */
	private void syncPlaylistState(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new list
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is set and points at the
					// item the service reports as current. Otherwise that item is looked up in the
					// new list, first as an item and then by uri. For example, if index 4 holds a
					// different item and the current one sits at 7 in the new list, 7 becomes
					// current.
					if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (-1 == index) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only an index that isValidIndex accepts is applied; -1 leaves newPlaylist's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle drawable in the inactive colour; SHUFFLE
	 * keeps the drawable and uses the active colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != button) {
			switch(shuffleMode) {
			case SEQUENTIAL:
	    		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
	    		button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
	    		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the local list and shuffles it for SHUFFLE, does the same for the service's
	 * list, persists the name under PLAYLIST_MODE and shows the message if one is given.
	 * SEQUENTIAL only stores the mode; it does not reorder.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// Save in state
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			// When the service holds the same object, that object already has the new order, and
			// hasSameOrder keeps it from being shuffled a second time.
			servicePlaylist.shuffleMode = shuffleMode;
			// shuffle the service's list too, unless it is the one just shuffled
			if (shuffleMode == ShuffleMode.SHUFFLE && 
					(null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}				
		}
		
		// change the image in the header:
		updateShuffleIcon(shuffleMode);
		
		// make sure it is saved for the next time:
        SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// show the user:
		if (null != toastMessage && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the active
	 * colour; OFF and unknown modes use the inactive one.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			switch(repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its own setter as well as through the
	 * local list; the name is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Save in state
		if (null != audioService) audioService.setRepeatMode(repeatMode);
		
		if (null != playlist) playlist.repeatMode = repeatMode;
		
		// change the image in the header:
		updateRepeatIcon(repeatMode);
		
		// make sure it is saved for the next time:
        SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// show the user:
		if (null != toastMessage && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Reads the stored name with OFF as the default, and valueOf throws for a stored name that is
	 * not a constant. The fallbacks below apply only when the preference object is null: the local
	 * list's mode, then the service's, then OFF.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
	        String defaultName = RepeatMode.OFF.name();
			String repeatModeString = settings.getString(REPEAT_MODE, defaultName);
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like loadRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
	        String defaultName = ShuffleMode.SEQUENTIAL.name();
			String shuffleModeString = settings.getString(PLAYLIST_MODE, defaultName);
			shuffleMode = ShuffleMode.valueOf(shuffleModeString);
		}
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			// One Toast is kept and its text replaced, so a quick series of mode changes updates
			// one message instead of queuing several.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopBlinking() {
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			// The blink may stop on its hidden phase, so the time is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (null != blinker) {
			blinker.start();
		}
	}

	/**
	 * Lazy lookups: onStop clears seekBar and trackTitleView, and these setters find the views
	 * again on next use.
	 */
	private void seekToStart() {
		if (null == seekBar) {
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String title) {

		// Stored even when the view is missing, because receivers compare against it and it is
		// saved with the instance state.
		statusText = title;
		
		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
		
	}

    /**
     * Codes 1 to 3 are the sound requests from requestRingtonePermission, and an empty result
     * array means the request was cancelled. Other codes go to the superclass. The pending request
     * is cleared for every code.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }

    	// reset request
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
	}
	
	private boolean hasTelephony() {

		// A device with no phone radio reports PHONE_TYPE_NONE, which removes the ringtone menu
		// entry and refuses the ringtone type.
		TelephonyManager telephonyManager =((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

		// Without a telephony manager, assume telephone services are available
		return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item with a progress layout. If the menu item does not exist yet, the
	 * request is remembered and onCreateOptionsMenu starts it.
	 */
	private void showRefreshSpinner() {
		boolean showLater = false;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			showLater = true;
		}
		startProgressWhenReady = showLater;
	}
	
	private void hideRefreshSpinner() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call, and enables it only for an active list. With a track,
	 * it sets the maximum to the duration, fills the progress and both time texts, and starts the
	 * once-a-second updater while playing. A user's drag seeks the service only for an active
	 * list, but the time text follows the drag either way.
	 */
	private void updatePlayerUi() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (null == seekBar) return;
		
	    if (null != audioService && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
            	seekBar.setMax(audioService.getDuration());

            	// A null title view means the title has not been set since playTrack or onStop, so
            	// it is taken from the service.
            	if (null == trackTitleView) {
                	setTrackTitle(audioService.getNowPlayingText());
            	}
        		int trackPosition = audioService.getPosition();
        		String trackTime;
        		if (trackPosition != -1) {
        			seekBar.setProgress(trackPosition);
        			trackTime = TimeFormatter.format(trackPosition);
        		} else {
        			seekBar.setProgress(0);
        			trackTime = "0:00";
        		}
        		setCurrentTimeText(trackTime);

        		int duration = audioService.getDuration();
        		// A duration of -1 means unknown and shows as 0:00.
        		setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
            	seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

    			@Override
    			public final void onProgressChanged(SeekBar bar, int progress,
    					boolean fromUser) 
    			{
    		        if(fromUser
    		        		&& null != audioService)
    		        {
    		        	if (isPlaylistActive()) {
        		        	audioService.seekTo(progress);
    		        	}
            			setCurrentTimeText(TimeFormatter.format(progress));
    		        }
    		    }

    			@Override
    			public final void onStartTrackingTouch(SeekBar bar) {
    			}

    			@Override
    			public final void onStopTrackingTouch(SeekBar bar) {
    			}
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
        }
    }

	/**
	 * The manager saves the list published as its current one, so that list is set before the
	 * intent is sent.
	 */
	private void savePlaylist() {
		// Notify the Playlist Service that we want to save this list:
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.SAVE", 
				null, this, Audio339987_PlaylistManager.class);
		
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339987_playlist.json");
		
		Audio339987_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * A background colour of -1 keeps the layout's colour; the active colour always goes on to
	 * applyThemeColors, where -1 means derive it from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int activeColor) {
		if (-1 != backgroundColor) {
			controlsColor = backgroundColor;
			
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls); 
			if (null != musicLayout) {
				musicLayout.setBackgroundColor(controlsColor);
			}
		}
		
		applyThemeColors(activeColor);

	}
	
	/**
	 * Builds the controls, wires the buttons and the list, restores dialog and title state, and
	 * then chooses a playlist source. If the manager is idle, an expandable playlist is requested
	 * by load and arrives by broadcast, while any other playlist is built from resources and shown
	 * at once. If the manager is busy, its broadcast supplies the list, and only the menu flags
	 * and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio339987_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls); 
		if (null != musicControlsStub) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (null == inflatedView) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		        
        if (null == playButton) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
        	playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton ibtn = (ImageButton) findViewById(R.id.prev);
        if (null != ibtn) ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(R.id.next);
        if (null != ibtn) ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != ibtn) ibtn.setOnClickListener(this);
        ibtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != ibtn) ibtn.setOnClickListener(this);
        
        trackList = (RecyclerView) findViewById(R.id.recycler);
        
        trackList.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        
        trackList.setLayoutManager(layoutManager);

        // set theme id if not found:
        if (themeId == -1) {
        	themeId = ThemeColors.getThemeId(this);
        }
        
        boolean needToGetNewInfo = false;
        if (null != savedInstanceState) {
        	// Retrieve info from saved instance state

    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// Restores the url that hasNewTrackUrl refuses, so a stream that failed is not queried
    		// again after recreation.
    		lastFailedUrl = savedInstanceState.getString("LastBad7Html");
    		pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		// A fetch that was in progress when the state was saved makes maxAge 0 below, as an
    		// open info dialog does.
    		needToGetNewInfo = (null != pendingInfoItem);
    		
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if (null != statusText) {
    			setTrackTitle(statusText);
    		}
    		
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsPlaylistLoad = false;
        
		if (!Audio339987_PlaylistManager.isLoadingOrExpanding(Audio339987.this)) {
			// A playlist is expandable according to its track types and files, and only expandable
			// playlists go through the manager.
			playlistExpandable = Playlist.isExpandable(Audio339987.this, R.array.Audio339987_track_types, R.array.Audio339987_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	
				long maxAge;
				
				// Accept a cached playlist up to a day old, unless track info is being shown or fetched.
				if (!showingTrackInfo && !needToGetNewInfo)
					maxAge = 24 * 60 * 60 * 1000;
				else
					maxAge = 0;
				
				requestPlaylistLoad(maxAge);  // will be notified when loaded
	
			} else {
				
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays with the stored modes and shown at once; the manager neither loads nor
				// saves it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio339987/playlist_817945_548182_339987";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio339987_track_files,
						R.array.Audio339987_track_titles,
						R.array.Audio339987_track_descriptions,
						R.array.Audio339987_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
	
				refreshList();
				
			}
		} else {
			// After recreation, the saved state already holds these flags.
			if (null == savedInstanceState) {
				playlistExpandable = 
					Playlist.isExpandable(Audio339987.this, R.array.Audio339987_track_types, R.array.Audio339987_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio339987_PlaylistManager.isExpanding(Audio339987.this)) {
				showRefreshSpinner();
			}
			
		}
	    
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

	    Display display = ((WindowManager) getSystemService(
	    	        WINDOW_SERVICE)).getDefaultDisplay();        

	    if (null != display)
	    	rotation = display.getRotation();
	    
	    // -1 makes applyThemeColors take the active colour from the toolbar theme.
	    applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and then kept; onPrepareDialog runs before each
	 * showing and fills in, or starts fetching, their content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch(id) {

		case PLAYLIST_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// Create the dialog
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
					})
					.create();
			break;
			
		case GETTING_PLAYLIST_INFO_DIALOG:

			ProgressDialog pd = new ProgressDialog(this);
			String message = getString(R.string.getting_track_info);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops a running fetch and drops the dialog so it is
			// rebuilt next time; with no task running, the dialog only closes.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (null != infoTask) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(GETTING_PLAYLIST_INFO_DIALOG);
					}
				}
			});
			dialog = pd;
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
    	return dialog;
	}

	/**
	 * Share is shown as an action whenever showShareAction is set. Refresh is kept only for an
	 * expandable playlist, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		showRefreshSpinner();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        boolean result = super.createOptionsMenu(inflater, menu);
        return result;
    }

	/**
	 * The fetch task is cancelled so it does not report to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * The share text is the service's now-playing text unless it reads no_track, followed by the
	 * uri for a remote item. Without a service track, buildTitle is used on the local current
	 * item, and with neither, listening_to with the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
        switch (item.getItemId()) {
		case R.id.share:
			
			String listeningTo = "";
			
			// determine track title playing:
			if (null != audioService && audioService.hasTrack()) {
				
				String title = audioService.getNowPlayingText();
				if (null != title && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (null != currentItem && currentItem.isRemote()) {
    		    	if (listeningTo.length() > 0)
    		    		listeningTo += " ";
    			    listeningTo += currentItem.uri;
				}

			} else if (null != playlist && playlist.getCurrentIndex() != -1) {
				listeningTo = buildTitle(playlist.getCurrentItem());
			}
			
			String trackTime;
			if (0 == listeningTo.length()) {
				trackTime = getString(R.string.listening_to, 
						ThemeColors.getAppName(this, themeId));
			} else {
				trackTime = listeningTo;
			}

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			
			share.putExtra(android.content.Intent.EXTRA_TEXT, trackTime);
			
			startActivity(share);
			
			handled = true;
        	break;
			
        // Refresh saves the scroll position, then rebuilds the list from resources through the
        // manager.
        case R.id.refresh:
	        savePosition();
	        expandPlaylist();

			eventName();
			getString(R.string.Audio339987_activity_title);
	        
        	handled = true;
            break;

        case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
    		setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        // The repeat choices need a loaded playlist; without one they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
        	if (null != playlist) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (null != playlist) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
            break;
        case R.id.repeat_mode_off:
        	if (null != playlist) {
        		setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
        	}
            break;
        	
        case R.id.stop:
        	if (null != audioService) {
	            Intent contentIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(contentIntent);
        	}
        	handled = true;
        	break;

        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
	    }
        
        if (!handled) {
        	if (super.onOptionsItemSelected(item))
        		return true;
        	else
        		return false;
        } else {
        	return true;
        }
	}

	/**
	 * Saving the scroll row and playback position here keeps them when the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the position in the playlist to current SharedPreference:
		this.savePosition();
		
		retainedInstance = false;
	}
	

	/**
	 * For the info dialog, each section is shown only when its text is non-empty. For the progress
	 * dialog, this is where the fetch starts, chosen by the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String na;
		
		switch(id) {
		case PLAYLIST_INFO_DIALOG:
			// Returns early if the dialog view is missing or the dialog has been closed.
			if (null == trackInfoView || !showingTrackInfo) return;
		
			// First, set the title:
			
			TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (null != trackInfoText) {
				na = (null != trackInfoTitle && trackInfoTitle.length() > 0)?
					trackInfoTitle:getString(R.string.track_has_no_title);
				trackInfoText.setText(na);
			}

			View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != artistLabel) {
					artistLabel.setVisibility(View.VISIBLE);
				}

				if (null != artistRule) {
					artistRule.setVisibility(View.VISIBLE);
				}
				if (null != artistText) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != artistLabel) artistLabel.setVisibility(View.GONE);
				if (null != artistRule) artistRule.setVisibility(View.GONE);
				if (null != artistText) artistText.setVisibility(View.GONE);
			}
			
			View albumLabel = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != albumLabel) {
					albumLabel.setVisibility(View.VISIBLE);
				}

				if (null != albumRule) {
					albumRule.setVisibility(View.VISIBLE);
				}
				if (null != albumText) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != albumLabel) albumLabel.setVisibility(View.GONE);
				if (null != albumRule) albumRule.setVisibility(View.GONE);
				if (null != albumText) albumText.setVisibility(View.GONE);
			}
			
			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != yearLabel) {
					yearLabel.setVisibility(View.VISIBLE);
				}

				if (null != yearRule) {
					yearRule.setVisibility(View.VISIBLE);
				}
				if (null != yearText) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != yearLabel) yearLabel.setVisibility(View.GONE);
				if (null != yearRule) yearRule.setVisibility(View.GONE);
				if (null != yearText) yearText.setVisibility(View.GONE);
			}
			
			View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != shoutcastLabel) {
					shoutcastLabel.setVisibility(View.VISIBLE);
				}

				if (null != shoutcastRule) {
					shoutcastRule.setVisibility(View.VISIBLE);
				}
				if (null != shoutcastText) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != shoutcastLabel) shoutcastLabel.setVisibility(View.GONE);
				if (null != shoutcastRule) shoutcastRule.setVisibility(View.GONE);
				if (null != shoutcastText) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != descriptionLabel) {
					descriptionLabel.setVisibility(View.VISIBLE);
				}

				if (null != descriptionRule) {
					descriptionRule.setVisibility(View.VISIBLE);
				}
				if (null != descriptionText) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// restore the saved scroll position
					final ScrollView trackInfoScroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (null != trackInfoScroller) {
						// Posting waits until the dialog has been laid out, so the saved offset
						// can be reached.
						trackInfoScroller.post(new Runnable() {
					        @Override
					        public final void run() {
				            	trackInfoScroller.scrollTo(0, trackInfoScrollY);
					        }
						});
					}
				}
			} else {
				if (null != descriptionLabel) descriptionLabel.setVisibility(View.GONE);
				if (null != descriptionRule) descriptionRule.setVisibility(View.GONE);
				if (null != descriptionText) descriptionText.setVisibility(View.GONE);
			}
			
			break;
			
		case GETTING_PLAYLIST_INFO_DIALOG:
			final AudioItem item = pendingInfoItem;

			// With nothing to fetch, the dialog is removed and the failure told through a post
			// rather than during prepare.
			if (null == item) {
				if (null != handler) {
					handler.post(new Audio339987TrackInfoErrorRunnable(this));
				}
				return;
			}
			
			// For live streams, the server is asked for metadata only when the url has not failed
			// before; a failed url goes straight to the dialog with an empty result, which shows
			// the title and description only.
			if (item.type.isLiveStream()) {
				
				// Ask the stream server for its metadata, unless this url already failed.
				if (hasNewTrackUrl(item.uri)) {
					pendingInfoItem = item;
					StreamInfoTask.DownloadListener trackHandler = new Audio339987DownloadListener(this, item);

					StreamInfoTask task = new StreamInfoTask(trackHandler);
					infoTask = task;
					String url = item.uri;
					task.execute(url);
					return;
				}

				showTrackInfo(item, DownloadResult.empty());
				return;
			}

			// Files and assets are read locally, and the listener reports the result for this
			// item.
			pendingInfoItem = item;
			TrackInfoListener infoHandler = new Audio339987TrackInfoListener(this, item);
			
			if (item.isAsset()) {
				
				AssetInfoTask task = new AssetInfoTask(infoHandler);
				infoTask = task;
				try {
					String name = item.uri;
					// The asset path is folder + "/" + name when the playlist has a non-empty
					// folder, otherwise the name alone; for example, folder "audio" and name
					// "a.mp3" give "audio/a.mp3".
					String folder = (null != playlist) ? playlist.folder : null;
					String fromUri;
					if (null != folder && !"".equals(folder))
						fromUri = folder + "/" + name;
					else
						fromUri = name;
					task.execute(Audio339987.this.getAssets().openFd(fromUri));
				} catch (IOException e) {
					// When the asset cannot be opened, the fetch state is cleared and a runnable
					// is posted to show what is already known.
					e.printStackTrace();
					infoTask = null;
					pendingInfoItem = null;
					
					if (null != handler) {
						handler.post(new Audio339987ShowTrackInfoRunnable(this, item));
					}
				}
				return;
			}

			FileInfoTask task = new FileInfoTask(infoHandler);
			infoTask = task;
			task.execute(item.uri);
			break;
			
		}

	}

	/**
	 * Checks the stored shuffle and repeat choices in their submenus before each showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// fill in the shuffle_mode and repeat_mode accordingly...
		
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        if (null != shuffleMenuItem) {
        	shuffleSubMenu = shuffleMenuItem.getSubMenu();
        	if (null != shuffleSubMenu) {

        		ShuffleMode shuffleMode = loadShuffleMode();
        		
                // Any mode other than SEQUENTIAL checks the "on" item.
                int option = shuffleMode == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(option);
                if (null != item) {
                	item.setChecked(true);
                }
        	}
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu;
        if (null != repeatMenuItem) {
        	repeatSubMenu = repeatMenuItem.getSubMenu();
        	if (null != repeatSubMenu) {
        		RepeatMode repeatMode = loadRepeatMode();

        		int option;
        		switch(repeatMode) {
        		case OFF:
        		default:
        			option = R.id.repeat_mode_off;
        			break;
        		case ALL_TRACKS:
        			option = R.id.repeat_mode_all;
        			break;
        		case ONE_TRACK:
        			option = R.id.repeat_mode_single;
        			break;
        		}
        		
                MenuItem item = repeatSubMenu.findItem(option);
                if (null != item) {
                	item.setChecked(true);
                }
        	}
        	
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable list, the manager's stored status decides what happens on return. EXPANDED
	 * rebuilds the list from resources, SAVED loads the saved file accepting a copy up to one day
	 * (86,400,000 ms) old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
	
			AdManager.resume();
			
			// See if we should expand it now:
			
			PlaylistStatus status = Audio339987_PlaylistManager.readStatus(Audio339987.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				long maxAge = 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-dialog state and the flags that onCreate reads back. The scroll offset is
	 * read from the view only while the dialog is shown; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != pendingInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && null != trackInfoView) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (null != sv) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the player service once with a start action (guarded by the two flags), binds the
	 * cache service, registers the three receivers when they are not already registered, and
	 * refreshes the controls. onStop releases each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        PlayerType type = PodcastPreferences.getPlayerType(this);
        this.playerType = type;
        
        if (!serviceBound && !bindRequested) { 
        	bindRequested = true;
            Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound too, so that the row cache actions reach it directly.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (null == audioReceiver) {
	        // Receive the player's state changes to update the display.
	        IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
	        filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioReceiver = new AudioServiceReceiver();
	
	        if (null != audioReceiver)
	        	registerReceiver(audioReceiver, filter);
        }
        
        if (null == ringtoneReceiver) {
        	IntentFilter rfilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
        	rfilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
        	rfilter.addCategory(Intent.CATEGORY_DEFAULT);
        
	        ringtoneReceiver = new SetRingtoneReceiver();	
	        if (null != ringtoneReceiver)
		        registerReceiver(ringtoneReceiver, rfilter);
        }
			
        // Get a receiver for Playlist Loaded:
		if (null == playlistReceiver) {
        	IntentFilter plfilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	plfilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	plfilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	plfilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	plfilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.ERROR");
        	plfilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        	playlistReceiver = new PlaylistManagerReceiver();	
	        if (null != playlistReceiver)
		        registerReceiver(playlistReceiver, plfilter);
		}

        updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then releases
	 * everything onStart set up. The cached view fields are cleared so that the lazy lookups run
	 * again, and the spinner stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable && !Audio339987_PlaylistManager.isSavingOrExpanding(Audio339987.this)) {
			savePlaylist();
		}
		
		// The cache scan is not needed once the activity stops, so it is cancelled here.
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// unbindService is called only for a connection that was requested; unbinding an unknown
		// connection throws IllegalArgumentException.
		if (serviceBound || bindRequested) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        bindRequested = false;
		}
		stopBlinking();
		// The cache connection is bound on every onStart, so it is released on every stop.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
		
        if (null != audioReceiver) {
        	unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
           	unregisterReceiver(ringtoneReceiver);
           	ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
           	unregisterReceiver(playlistReceiver);
           	playlistReceiver = null;
        }
           
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this list and plays its current index, or 0 without a list. Previous
	 * and next go to the service only for an active list; otherwise they only move the local index
	 * and redraw the rows, without playing.
	 */
	@Override
	public void onClick(View view) {

		if (null == view) return;
		final int id = view.getId();
	    if (id == R.id.play) {
	        
	        if (null != audioService) {

				audioService.setPlaylist(playlist);
	    		audioService.trackIndex = 0;

            	Intent contentIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	contentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
            	contentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        		startService(contentIntent);

        		eventName();
        		getString(R.string.Audio339987_activity_title);
	        }
	        	
        } else if (id == R.id.pause) {
        	
        	if (null != audioService) {
	        	Intent contentIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(contentIntent);
        	}
        }
		
		else if(id == R.id.stop)
		{

        	if (null != audioService) {
	            Intent contentIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(contentIntent);
        	}
		}
		
		else if(id == R.id.prev)
		{
			if (isPlaylistActive()) {
				Intent contentIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(contentIntent);
			} else {
				if (null != playlist) {
					playlist.previous();
					
		            RecyclerView.Adapter adapter = trackList.getAdapter();
		            if (null != adapter) adapter.notifyDataSetChanged();
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
			
		else if(id == R.id.next)
		{

			boolean isCurrent  = isPlaylistActive();
				
			if (isCurrent) {
				
				Intent contentIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	
				startService(contentIntent);
				
			} else {
				if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
		            RecyclerView.Adapter adapter = trackList.getAdapter();
		            if (null != adapter) adapter.notifyDataSetChanged();
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {

			// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			ShuffleMode shuffleMode = loadShuffleMode();
			String message;
			
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);

			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, message);
			
		} else if (id == R.id.indicator_repeat) {
			
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; an unknown mode changes nothing.
			RepeatMode repeatMode = loadRepeatMode();

			String message;
			switch(repeatMode) {
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
				
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
				
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;

			default:
				return;
			}
			setRepeatMode(repeatMode, message);
			
		}
	}

	@Override
	public final void onItemClick(int position) {
	
		// Negative positions are ignored, so no play request is sent for them.
		if (position < 0) {
			return; 
		}
		playTrack(position);
		
		eventName();
		getString(R.string.Audio339987_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads show only when the static policy allows them for the key "none".
		return adGate.isAllowed(this, "none"); 
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public final void refreshAds() {
    	// Reloads the banner into the content ad layout after the superclass refresh, as onCreate
    	// does on first load.
    	super.refreshAds();
    	
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
    }

}
