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
import android.content.res.Resources;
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

public class Audio339993 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	// Activity state
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_SHOWING_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_SHOWING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_SHOWING_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_SHOWING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_SHOWING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_SHOWING_TRACK_INFO_TASK = "GettingTrackInfo";
	private static final String STATE_LAST_URL_HTML = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	// Ad display rules
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	// Theme id
	int themeId = -1;

	// Track info
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	volatile String lastUrl;
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	// Music player controls
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Now playing text
	private String statusText;

	// Menu item to start and stop a progress spinner
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Options
	private boolean playlistExpandable;
	private boolean expandPending;
	private int lastRotation = -1;

	// Toast tracker (reuse the toast so messages don't stack up)
	private Toast toast = null;

	// Fields for colored elements
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	// Android components
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private PlaylistLoader infoDialogTask;
	private CacheSyncTask cacheSyncTask;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();
	private int listBackgroundColor;
	boolean showingTrackInfo;

	// Service listener
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Make sure the player UI is updated correctly
			updateProgressBar();
			// Start blinking if the service was already paused on this playlist when the activity
			// connected.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blink the time display while paused
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Make sure the service is getting updates from the activity when we switch to it
			if (playlist != null && audioService != null) {
				Playlist oldList = audioService.getPlaylist();
				// A service with no tracks gets this playlist without starting playback.
				if (oldList == null || oldList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(oldList)) {
						// Adopt the service's instance when it holds the same tracks, so both
						// sides share one current index and state, and point the adapter at it.
						playlist = oldList;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// Start playing immediately if we needed to reload the playlist
				if (expandPending) {
					// Playback starts at track 0 once both the playlist and the service are ready;
					// refreshList clears the flag when it takes the other path.
					playTrack(0);
					expandPending = false;
				}
			}

			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache records are loaded from this file as soon as the cache service connects.
			audioCacheService.queueLoad("Audio339993_cache.dat");
			if ( cacheSyncTask == null ) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio339993.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the task reference when the cache service goes away.
			infoDialogTask = null;
		}
	};

	// Manage time display blinking
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips visibility, so the time shows on every other tick.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Update the seek bar */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int pos = audioService.getPosition();
					if ( pos != -1 ) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						// The service reports -1 when it has no position, and the time text then
						// shows 0:00.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						// Reschedules itself once a second only while the service is playing.
						// After a pause or stop the loop ends, and updateProgressBar has to start
						// it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Build the text used to share a track
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				// Add a title
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// See if there is any info to add
				boolean hasMoreInfo = false;
				if ( album != null && album.length() > 0 ) {
					hasMoreInfo = true;
				}

				boolean hasArtist = false;
				if ( artist != null && artist.length() > 0 ) {
					hasArtist = true;
				}

				boolean hasYear = false;
				if ( year != null && year.length() > 0 ) {
					hasYear = true;
				}

				// For example, title "T", album "A", artist "R" and year "Y" give "T (A, R, Y)".
				// Without the album this is "T (R, Y)", with only a year "T (Y)", and with none of
				// them just "T".
				if ( hasMoreInfo || hasArtist || hasYear ) {
					title += " (";
					if ( hasMoreInfo ) {
						title += album;
						if ( hasArtist ) {
							title += ", " + artist;
						}
						if ( hasYear ) {
							title += ", " + year;
						}
					}
					else {
						if ( hasArtist ) {
							title += artist;
							if ( hasYear ) {
								title += ", " + year;
							}
						}
						else if ( hasYear ) {
							title += year;
						}
					}
					title += ")";
				}

				// Add a URL (depending on preferences)
				if ( item.isRemote() ) {
					// The title is never empty here, so the URL always follows after a single
					// space.
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}

				// Use the final cleaned up title
				description = title;
			}
			else {
				// Fall back to the URL
				String url = item.uri;
				// An item with neither title nor URL leaves description empty, and "" is
				// returned so the caller falls back to the default title.
				if ( url != null && url.length() > 0 ) {
					description = item.uri;
				}
			}
		}

		if ( description.length() == 0 ) {
			return "";
		}
		return getString(R.string.listening_to, description);
	}

	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long cacheExpirationMillisecs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver call expandPlaylist.
		Intent playlistIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.LOAD", null, this, Audio339993_PlaylistManager.class);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339993_playlist.json");
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMillisecs);
		startService(playlistIntent);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show track info
		if ( handler != null ) {
			// Posting to the handler, which is created with the activity, keeps the dialog calls
			// on the UI thread whichever thread the task callback uses.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Close the progress dialog (id 3) before opening the info dialog (id 2).
					removeDialog(3);

					// Gather track info
					String eol = System.getProperty("line.separator"); 
					// Compared by reference, so only the exact object returned by
					// DownloadResult.empty() counts as no result.
					if ( result != null && result != DownloadResult.empty() ) {
						// With a description, the title becomes the item title, two line
						// separators, then the description. For example, "Track" and "Live" give
						// "Track\n\nLive" where the separator is \n.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
						trackInfoShoutcast = getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are reset to empty on every fetch, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(2);
					hasNewUrl(item.uri);
				}
			});
		}
	}

	// Method to update the playlist mode indicators
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		Resources res;
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				// SHUFFLE keeps the current drawable and only tints it with the primary color.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					res = getResources();
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		// Update the local playlist object
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			// Only switching to SHUFFLE reorders; going back to SEQUENTIAL just sets the mode.
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// Update the playlist object in the service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service list is reshuffled only when there is no local list or its tracks
				// differ. With the same tracks it is not shuffled a second time here.
				boolean updateIndex = false;
				if ( playlist != null ) {
					if ( !servicePlaylist.hasSameOrder(playlist) ) {
						updateIndex = true;
					}
				}
				else {
					updateIndex = true;
				}

				if ( updateIndex ) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(mode);

		// Save the mode
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a message
		if ( msg != null && msg.length() > 0 ) {
			showToast(msg);
		}
	}

	// Method to update the repeat mode indicators
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		Resources res;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( indicator != null ) {
			switch ( mode ) {
				case OFF:
					res = getResources();
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					res = getResources();
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
					res = getResources();
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					res = getResources();
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		// Update the playlist object in the service
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}

		// Update the playlist object in the activity
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		// Update the indicator
		updateRepeatIndicator(mode);

		// Save the mode
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a message
		if ( msg != null && msg.length() > 0 ) {
			showToast(msg);
		}
	}

	// Method to show a Yes/No dialog
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playMode) {
		// The buttons show the playing state only when the service is playing this activity's
		// playlist. While it plays another list, play stays visible here.
		playMode = playMode && isPlayingPlaylist() ? true : false;

		// Update the state of play and pause buttons, depending on whether we're playing or paused
		if ( playButton == null )  {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playMode ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playMode ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Method to check if we have retrieved the same info before
	private boolean hasNewUrl(String url) {
		// True only for a non-null url that differs from lastUrl; null always counts as not new.
		boolean isNewUrl = false;
		if ( url != null ) {
			if ( !url.equals(lastUrl) ) {
				isNewUrl = true;
			}
		}
		return isNewUrl;
	}

	// Show a short message, reusing a single toast
	private void showToast(String msg) {
		// Null or empty messages are ignored. The single toast is reused, so a new message
		// replaces the last one.
		if ( msg != null && msg.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Method to request permissions for saving files
	private void requestSavePermission(int requestType, int index) {
		// Check if we need to request permission for API level 23+
		pendingRequestType = requestType;
		pendingRequestIndex = index;
		// If the permission is already granted, the sound is set at once and the pending request
		// is cleared. Otherwise the answer arrives in onRequestPermissionsResult with requestType
		// as its code.
		if ( ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

				// Show an alert dialog to explain what we're asking
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Every button other than the positive one drops the pending request,
							// the same as cancelling the dialog.
							switch ( id ) {
								case DialogInterface.BUTTON_POSITIVE:
									// Retry asking for permission
									ActivityCompat.requestPermissions(Audio339993.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestIndex = -1;
						}
					});
			}
			else {
				// Just ask for permission
				ActivityCompat.requestPermissions(Audio339993.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		}
		else {
			// Ringtone/Notification
			switch ( requestType ) {
				// The request types 1, 2 and 3 mean ringtone, notification and alarm throughout
				// this class. They are the context menu group ids, the permission request codes
				// and the cases in onRequestPermissionsResult, so a new type must be added in all
				// of those places.
				case 1:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	// Method to request permissions to change settings
	private void requestWriteSettingsPermission(int requestType, int index) {
		pendingRequestType = requestType;
		pendingRequestIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch ( id ) {
						case DialogInterface.BUTTON_POSITIVE:
							// Ask for permission
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open for this app.
							settingsIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
							// The request code 50 must match the check in onActivityResult.
							startActivityForResult(settingsIntent, 50);
						break;
						default:
							// Do nothing
							pendingRequestType = -1;
							pendingRequestIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	// Manipulate the playlist view
	private void setTotalTimeText(String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	@Override
	protected void applyColors(int bgColor, int textColor) {
		// Change the background color
		if ( bgColor != -1 ) {
			// -1 leaves the background unchanged.
			listBackgroundColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( controlsLayout != null ) {
				controlsLayout.setBackgroundColor(listBackgroundColor);
			}
		}

		// Change the color of play/prev/next/shuffle/repeat icons
		applyThemeColors(textColor);
	}

	// Method that sets state lists and filters for various theme colors
	private void applyThemeColors(final int textColor) {
		// Colors for the music player UI
		if ( textColor == -1 ) {
			// Use the text color picked in the theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// -1 means no color was given in html. primaryColor keeps its default when the theme
			// has no toolbar style.
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			// Use the color specified in html
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;

		// Use the default theme icon color
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// Secondary is set after primary because it falls back to the primary color.
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Apply to controls
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(primaryColor);
		}
	}

	// Method to set an item as a ringtone/notification/alarm
	private void setItemAsSound(int index, int type) {
		// Is external storage mounted?
		String storageState = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(storageState) ) {
			if ( playlist != null ) {
				// An invalid index yields no item and an error toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if ( item != null ) {
					// Can this media be used as a ringtone?
					if ( item.type.isLiveStream() ) {
						// Live streams cannot be set as sounds.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// Call a service to set the track as a ringtone
						// If there is no phone, only notifications/sounds and alarms can be set
						if (  hasTelephony() || type != RingtoneManager.TYPE_RINGTONE ) {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	// Method to play a single item
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(intent);
			// A null titleView makes the next updateProgressBar pull the new track title from the
			// service.
			titleView = null;

			// Bind to the service so we can get updates
			if (!serviceBound) {
				serviceBindRequested = true;
				// Binding with the play intent marks the bind as pending, and onServiceConnected
				// then refreshes the UI.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateProgressBar();
			}
		}
	}

	// Music player controls
	private void setTrackTitle(String title) {
		statusText = title;
		if ( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(title);
		}
	}

	private String getSoundTypeName(final int type) {
		// Return a string for the context menu text
		int resId = 0;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
			break;
			default:
				// Only the three RingtoneManager types used in this class are valid; anything else
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	// Return a unique activity identifier for event tags
	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Ask the playlist manager to rebuild the playlist from resources
	private void expandPlaylist() {
		Intent clearIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio339993_PlaylistManager.class);
		Playlist.PlaylistExpander playlistHelper = new Playlist.PlaylistExpander(this);
		playlistHelper.id = "Audio339993/playlist_817945_548182_339993";
		playlistHelper.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistHelper.shuffleMode = loadPlaylistMode();
		playlistHelper.repeatMode = loadRepeatMode();
		playlistHelper.ownerClassName = this.getClass().getName();
		// The playlist skeleton is handed to the manager through a static slot before the service
		// starts. The receiver reads the result back from the same slot.
		Audio339993_PlaylistManager.setCurrentPlaylist(playlistHelper.build());
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339993_track_files);
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339993_track_titles);
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339993_track_descriptions);
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339993_track_types);
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339993_playlist.json");
		// The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		clearIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(clearIntent);
		showRefreshProgress();
	}

	private void refreshList() {
		// Check if the recycler view has been created
		if ( recyclerView == null ) {
			return;
		}

		// Set up the adapter that feeds data into the recycler view
		if ( recyclerView.getAdapter() == null ) {
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339993));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the previous position
		String KEY_POSITION = "listIndex";
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			// Scroll to the last saved position
			int index = prefs.getInt(KEY_POSITION, 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playing if necessary
		if ( expandPending && playlist != null && audioService != null ) {
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSameAs(serviceList);
			// Playback restarts at track 0 only if the service is still preparing or is paused on
			// a different list.
			if ( audioService.isStopped() || (audioService.isPaused() && !isSameList) ) {
				playTrack(0);
			}
			expandPending = false;
		}
	}

	// Methods for handling options
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name, and a missing key gives OFF. The fallback below runs only when prefs is null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else {
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			// Same rules as loadRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistPosition() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
			// visible; 0 is saved instead.
			if ( index == RecyclerView.NO_POSITION ) {
				index = 0;
			}

			// Save to common shared preferences
			final String KEY_POSITION = "listIndex";
			// The "listIndex" key in getPreferences must match the one refreshList reads. The
			// modes live in a separate named preferences file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt(KEY_POSITION, index);

					// Save the playback state and current track as well
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when isSameAs finds the service's playlist matches the local one.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if ( audioService != null && playlist != null ) {
			if ( playlist.isSameAs(audioService.getPlaylist()) ) {
				isPlayingPlaylist = true;
			}
		}
		return isPlayingPlaylist;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite is only available on API level 23+
		boolean canWriteSettings = true;
		// Settings.System.canWrite exists from API 23; below that, writing settings is treated as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony() {
		// Defaults to true, so a missing TelephonyManager still offers the ringtone option.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null ) {
			if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Before the options menu exists there is no item to animate. The request is remembered,
	 * onCreateOptionsMenu starts it, and the flag is also kept across recreation.
	 */
	private void showRefreshProgress() {
		// Start the progress spinner animation
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Restore the original refresh action
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		// Restore the refresh menu item
		startProgressWhenReady = false;
	}

	// Method to update the seek bar with current playback progress
	private void updateProgressBar() {
		// Looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			// Controls are enabled only when the service plays this activity's playlist; otherwise
			// the seek bar is disabled and left as it is.
			if ( audioService != null && isPlayingPlaylist() ) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String text = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					text = "0:00";
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);

					// Make sure the progress updater is running
					if ( audioService.isPlaying() ) {
						// Start the once-a-second progress loop; it ends by itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Did the user move the slider?
							if ( fromUser ) {
								// Move to a new position in the track
								if ( audioService != null ) {
									// Dragging always updates the time label, but the player seeks
									// only while it plays this playlist.
									if ( isPlayingPlaylist() ) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Do nothing
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Do nothing
						}
					});

				// Make sure the playback control buttons reflect current playback status
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Method to save the current playlist
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.SAVE", null, this, Audio339993_PlaylistManager.class);
		saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339993_playlist.json");
		// Fill the static slot before starting the service so the manager saves this list.
		Audio339993_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Make sure the service playlist matches a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Carries the service's current track and playback state over to a freshly loaded list. If
		// the service holds a different object with different tracks, this returns without
		// touching the service. Otherwise the service ends up holding newPlaylist with trackIndex
		// reset to 0.
		if ( audioService != null && newPlaylist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.prepare();

				// Check if the service has the same playlist
				if ( !serviceList.matches(playlist) ) {
					// Leave the service alone if the lists hold different tracks
					if ( !serviceList.isSameAs(newPlaylist) ) {
						return;
					}

					// Make sure the newly loaded playlist has the same current track
					int newIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the item is looked up in the new list first
					// by identity, then by URL, and -1 means no match.
					if ( newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()) ) {
						// The indices don't match up to the same item in each list
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							// Search by object identity
							newIndex = newPlaylist.indexOf(current);
							if ( newIndex == -1 ) {
								// Search by string equality for urls
								newIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if ( newPlaylist.isValidIndex(newIndex) ) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Make sure playback status is restored
				newPlaylist.playbackState = audioService.getState();
			}

			// Set the service playlist
			audioService.setPlaylist(newPlaylist);
			// Every hand-over of a playlist to the service in this class resets trackIndex to 0.
			audioService.trackIndex = 0;
		}
	}

	// Task that synchronizes cache records with the playlist
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute dereference owner
		 * without a null check.
		 */
		Audio339993 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Read once so the loop works on one list even if owner.playlist is replaced
			// meanwhile.
			Playlist playlist = owner.playlist;
			AudioCacheService cache = owner.audioCacheService;
			AudioService audioService = owner.audioService;
			if ( playlist != null && cache != null ) {
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if ( audioService != null ) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// The service's current item is used for matching only when the service plays
					// this same playlist; otherwise AudioItem.none() takes its place.
					AudioItem current = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for ( int i = 0; i < count; ++i ) {
						// Periodically check for cancellation request
						boolean cancelled = isCancelled();
						// Cancellation is checked before each item, so cancel(true) from onStop
						// ends the scan early; the partial result is still returned.
						if ( cancelled ) {
							break;
						}

						// Compare tracks
						AudioItem item = playlist.getItem(i);
						if ( item != null ) {
							String key = item.uri;
							boolean isSameItem = item.isSameAs(current);

							// Look up a previous download record
							if ( cache.hasItem(key) ) {
								CacheItem cacheItem = cache.getItem(key);

								// Try to remove stale cache records
								if ( cacheItem.saved ) {
									boolean fileFound = false;
									if ( cleanupEnabled ) {
										// Check if the file exists
										if ( cache != null && key != null && key.length() > 0 ) {
											File cachedFile = new File(cache.getItemPath(key));
											if ( cachedFile.exists() ) {
												fileFound = true;
											}
										}
									}

									// File or record needs to be removed
									if ( !fileFound ) {
										cache.setItemSaved(key, false);
										updated = true;
									}
								}

								// See if we need to restart a queued download
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only with auto-download on, and
								// never for live streams or items that are not cacheable.
								if ( autoDownloadEnabled && state == CacheItem.CacheState.QUEUED ) {
									// Is the media cacheable?
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										cache.downloadFile(item.uri, false, false);
									}
								}
								// Could the player service have been killed while playing/streaming?
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
									if ( !isSamePlaylist || !isSameItem ) {
										// Doesn't match the current item
										cache.setItemState(key, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Is this the same item as the currently playing track?
							if ( isSamePlaylist && isSameItem ) {
								// The cache record follows the service: streaming or playing while
								// playing, paused while paused. A stopped current item is skipped.
								CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if ( audioService.isPaused() ) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									// Nothing to update for a stopped item
									continue;
								}
								cache.setItemState(key, newState);
								updated = true;
							}
						}
					}
				}
				else {
					// Just check for stale cache records
					int count = playlist.size();
					for ( int i = 0; i < count; ++i ) {
						// Periodically check for cancellation request
						boolean cancelled = isCancelled();
						if ( cancelled ) {
							break;
						}

						// Compare tracks
						AudioItem item = playlist.getItem(i);
						if ( item != null ) {
							String key = item.uri;
							// Look up a previous download record
							if ( cache.hasItem(key) ) {
								CacheItem cacheItem = cache.getItem(key);

								// Try to remove stale cache records
								if ( cacheItem.saved ) {
									boolean fileFound = false;
									if ( cleanupEnabled ) {
										// Check if the file exists
										if ( cache != null && key != null && key.length() > 0 ) {
											File cachedFile = new File(cache.getItemPath(key));
											if ( cachedFile.exists() ) {
												fileFound = true;
											}
										}
									}

									// File or record needs to be removed
									if ( !fileFound ) {
										cache.setItemSaved(key, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if ( playlist != null ) {
					AudioCacheService cacheService = owner.audioCacheService;
				}
			}

			// Always a Boolean, which onPostExecute unboxes without a type check.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean container = (Boolean) result;
			boolean updated = container.booleanValue();
			// The list is redrawn only when a record changed and the task was not cancelled.
			if ( !isCancelled() && updated ) {
				// Update the list
				if ( owner.recyclerView != null ) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Class that receives status messages from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Decide this before the local playlist is replaced. The service only gets the new
				// list when it has no playlist or holds the same tracks as the old local one, so a
				// different list the service is playing is left alone.
				boolean playAfterRefresh = true;
				if ( audioService == null ) {
					playAfterRefresh = false;
				}
				else {
					Playlist serviceList = audioService.getPlaylist();
					if ( serviceList == null || serviceList.isSameAs(playlist) ) {
						playAfterRefresh = true;
					}
					else {
						playAfterRefresh = false;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// Take the playlist that the playlist manager loaded
				Playlist extraPlaylist = Audio339993_PlaylistManager.getCurrentPlaylist();
				if ( extraPlaylist != null ) {
					// Repeat and shuffle come from saved preferences and override whatever the
					// loaded playlist carried.
					playlist = extraPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure the activity playlist and service playlist are synced
					syncServicePlaylist(playlist);

					// Update the list view
					refreshList();
					// The list can arrive after the cache connection.
					if (audioCacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio339993.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// Save the loaded playlist
					savePlaylist();

					// Hand the new playlist to the service
					if ( playAfterRefresh ) {
						// audioService is non-null here, because playAfterRefresh is false
						// whenever it is null.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// Update the player UI
					updateProgressBar();
					if ( audioService != null ) {
						if ( isPlayingPlaylist() ) {
							// Blink the time display while paused
							if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
								if ( blinkHelper != null ) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Expand the playlist
				expandPlaylist();
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same rule as for a loaded list. Unlike that case, the list is not saved again
				// here, because the expand request already asks the manager to save after
				// expanding.
				boolean playAfterRefresh = true;
				if ( audioService == null ) {
					playAfterRefresh = false;
				}
				else {
					Playlist serviceList = audioService.getPlaylist();
					if ( serviceList == null || serviceList.isSameAs(playlist) ) {
						playAfterRefresh = true;
					}
					else {
						playAfterRefresh = false;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// Take the playlist that the playlist manager expanded
				Playlist extraPlaylist = Audio339993_PlaylistManager.getCurrentPlaylist();
				if ( extraPlaylist != null ) {
					playlist = extraPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure the activity playlist and service playlist are synced
					syncServicePlaylist(playlist);

					// Update the list view
					refreshList();
					if (audioCacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio339993.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// Hand the new playlist to the service
					if ( playAfterRefresh ) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Stop spinning
				hideRefreshProgress();
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// No action required
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Stop spinning if expanding failed
				String statusText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if ( statusText != null ) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus. Only an expand error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch ( status ) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
						break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							// No action required
						break;
					}
				}
			}
		}
	}

	// Class that receives alerts when the ringtone-setting service finishes running
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// No action required
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action) ) {
				// No action required
			}
		}
	}

	// Class that receives status messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure the service is playing this playlist
			if ( !isPlayingPlaylist() ) {
				// All service broadcasts, including position and error messages, are dropped while
				// the service plays a different playlist, so another list's state never changes
				// this screen.
				return;
			}

			// Update the UI
			if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				int playerType = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
				// Make timer and pause button visible depending on state
				switch ( state ) {
					case Playing:
						updateProgressBar();
						updatePlayPauseButtons(true);
						if ( blinkHelper != null ) {
							if ( currentTimeView != null ) {
								// Stop blinking and force the time visible so it is not left
								// hidden mid-blink.
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					break;
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinkHelper != null ) {
							blinkHelper.start();
						}
					break;
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ( blinkHelper != null ) {
							if ( currentTimeView != null ) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here. The other states
						// skip the seek bar while it is null.
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ( blinkHelper != null ) {
							if ( currentTimeView != null ) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Clear the title unless it already says "no track"
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
					break;
					default:
					break;
				}

				// Refresh the list display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraw the rows so each one shows the new playback state.
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int newProgress = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newProgress);
					setCurrentTimeText(TimeFormatter.format(newProgress));
				}
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String statusText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				if ( statusText == null || statusText.length() == 0 ) {
					// Give the status "no track"
					statusText = getString(R.string.no_track);
				}
				else {
					if ( audioService != null ) {
						if ( audioService.getState() == AudioService.PlaybackState.Stopped ) {
							// Keep the title empty while stopped
							if ( Audio339993.this.statusText != null && !Audio339993.this.statusText.equals(getString(R.string.no_track)) ) {
								// While stopped, the title stays blank unless it already reads
								// no_track. Audio339993.this.statusText is the field; the local of
								// the same name holds the incoming text.
								statusText = "";
							}
						}
					}
				}
				setTrackTitle(statusText);
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) ) {
				// No action required
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action) ) {
				String statusText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if ( statusText != null ) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	// Class that receives status messages from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// AndromoActivity overrides
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio339993_activity_title);
	}

	@Override
	public void onItemClick(int index) {
		// Sanity check
		if ( index < 0 ) {
			// Negative indexes are ignored. The upper bound is left to playTrack, which skips
			// playback when the adapter returns no item.
			return;		// Somehow the index is out of range
		}

		// Launch playback
		playTrack(index);

		getEventKey();
		getString(R.string.Audio339993_activity_title);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Sanity check
		if ( playlist == null || !playlist.isValidIndex(position) ) {
			return;		// Somehow the position is outside the bounds of the list
		}

		// Get data associated with the list item that the user selected
		AudioItem item = playlist.getItem(position);
		if ( item != null ) {
			// Set the title of the context menu as the name of the file
			menu.setHeaderTitle(item.title);
			// Group ids pick the action in onContextItemSelected, and the item id carries the row
			// position.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			// Set a generic title for the context menu
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ( ringtoneEnabled ) {
			// Make sure telephony is available.  notifications and alarms can be set via Wi-Fi.
			if ( hasTelephony() ) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if ( notificationEnabled ) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmEnabled ) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareEnabled ) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// Check if user selected an item
		if ( position == -1 ) {
			// An item id of -1 is not one of this list's rows.
			return super.onContextItemSelected(item);
		}

		// Determine what to do based on the selected item
		Intent intent;
		switch ( item.getGroupId() ) {
			case 1:
				// Do nothing if ringtones are not supported
				// Set this track as the ringtone
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() ) {
						requestSavePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
			return true;
			case 2:
				// Do nothing if notification sounds are not supported
				// Set this track as the notification sound
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestSavePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
			return true;
			case 3:
				// Do nothing if alarm sounds are not supported
				// Set this track as the alarm
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestSavePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
			return true;
			case 4:
				// Do nothing if sharing is not supported
				// Share this track
				if ( shareEnabled ) {
					intent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							String text = buildTrackDescription(audioItem);
							if ( text.length() == 0 ) {
								text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}

							// Build the implicit intent to share the selected track
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Start the share activity
					if ( intent != null ) {
						startActivity(intent);
					}
				}
			return true;
			case 6:
				// Show track info
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			return true;
			case 11:	// Download and play
			case 12:	// Download
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded; group 11 also plays the file
					// once it is downloaded.
					boolean isCached = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

					if ( isCached ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile(audioItem.uri, false, item.getGroupId() == 11);
						}
						else {
							// Without a bound cache service the same request goes through an
							// intent, with AUTOPLAY set for group 11.
							intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							if ( item.getGroupId() == 11 ) {
								// Play back the file after it downloads
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							}
							else {
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
							}
							startService(intent);
						}
						if ( item.getGroupId() == 11 ) {
							getEventKey();
							getString(R.string.Audio339993_activity_title);
						}
					}
				}
			return true;
			case 13:	// Cancel
				if ( playlist != null ) {
					if ( audioCacheService != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
			return true;
			case 14:	// Play
			case 15:	// Pause
				// Play/Pause item
				playTrack(position);
				getEventKey();
				getString(R.string.Audio339993_activity_title);
			return true;
			case 16:	// Pause
				if ( audioService != null && playlist != null  ) {
					// Pause, stop and reset act only when the service plays this list and the row
					// is its current track.
					if ( playlist.isSameAs(audioService.getPlaylist()) ) {
						// Force pause this item
						if ( playlist.isCurrentIndex(position) ) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
			return true;
			case 17:	// Stop
				if ( audioService != null && playlist != null  ) {
					if ( playlist.isSameAs(audioService.getPlaylist()) ) {
						// Force stop this item
						if ( playlist.isCurrentIndex(position) ) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
			return true;
			case 18:	// Reset
				if ( audioService != null && playlist != null  ) {
					// Check if a reset is needed
					boolean needRefresh = false;
					if ( playlist.isSameAs(audioService.getPlaylist())  ) {
						if ( playlist.isCurrentIndex(position) ) {
							// Resetting the current track seeks the player to 0 and clears the
							// saved progress. For other rows only the saved progress is cleared,
							// which needs the cache service.
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if ( audioCacheService != null ) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							needRefresh = true;
						}
					}
					else {
						// Reset the position in the UI
						if ( audioCacheService != null ) {
							String key = playlist.getUri(position);
							audioCacheService.setItemProgress(key, 0);
							needRefresh = true;
						}
					}

					// Reset the progress bars
					if ( needRefresh ) {
						// Reset the display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			return true;
			case 19:	// Delete
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Load the banner ad
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected boolean shouldShowAds() {
		// Determine if ads should be shown
		return adHelper.isAllowed(this, "none");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio339993_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation returns nothing, the controls area is hidden.
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listen for clicks on the player controls
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, so it can skip a relayout when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( themeId == -1 ) {
			// -1 means no theme id has been picked yet.
			themeId = ThemeColors.getThemeId(this);
		}

		// Restore the saved state
		boolean gettingTrackInfo;
		if ( savedInstanceState != null ) {
			gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastUrl = savedInstanceState.getString(STATE_LAST_URL_HTML);
			// A saved pending item means a track info fetch was under way. That counts as getting
			// track info even when the dialog was not showing.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_SHOWING_TRACK_INFO_TASK);
			if ( pendingTrackItem != null ) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_SHOWING_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SHOWING_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			gettingTrackInfo = false;
		}
		expandPending = false;

		// Load or build the playlist
		if ( !Audio339993_PlaylistManager.isLoadingOrExpanding(this) ) {
			// With no manager running, this decides between asking the manager to load a saved
			// list (expandable) and building the list straight from resources. A manager that is
			// already running reports back through broadcasts.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio339993_track_types, R.array.Audio339993_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// The max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. When track info was
				// showing or being fetched before recreation, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			}
			else {
				Playlist.PlaylistExpander playlistHelper = new Playlist.PlaylistExpander(this);
				playlistHelper.id = "Audio339993/playlist_817945_548182_339993";
				Playlist.PlaylistExpander resourceHelper = playlistHelper.fromResources(this, R.array.Audio339993_track_files,
					R.array.Audio339993_track_titles, R.array.Audio339993_track_descriptions, R.array.Audio339993_track_types);
				resourceHelper.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceHelper.shuffleMode = loadPlaylistMode();
				resourceHelper.repeatMode = loadRepeatMode();
				resourceHelper.ownerClassName = getClass().getName();
				playlist = resourceHelper.build();
				refreshList();
			}
		}
		else {
			if ( savedInstanceState == null ) {
				// On a fresh start both flags get the same value; after recreation they come from
				// the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339993_track_types, R.array.Audio339993_track_files);
			}
			// Resume the spinner if an expansion is still in progress.
			if ( Audio339993_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
		if ( requestCode == 50 ) {
			// Returned from the write settings screen
			if ( canWriteSettings() ) {
				// The pending type and index survive the settings screen. With the setting now
				// granted, the storage permission step runs next.
				if ( pendingRequestType != -1 && pendingRequestIndex != -1 ) {
					requestSavePermission(pendingRequestType, pendingRequestIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not, so a later result
		// cannot reuse an old index.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

 	@Override
	protected void onRestart()
	 {
        super.onRestart();

		// Only expandable playlists are refreshed on restart.
		if ( playlistExpandable ) {
			// Refresh the ads
			AdManager.resume();

			// Re-expand the playlist, or reload the playlist if it was saved
			PlaylistStatus status = Audio339993_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				// Same one-day max age as in onCreate (86,400,000 ms). Any other status leaves the
				// playlist as it is.
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// serviceBindRequested blocks a second bindService call while the first connection is
			// still pending.
			serviceBindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too, so that the row cache actions reach it directly.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Start listening for service updates
		if ( audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Start listening for set ringtone service updates
		if ( setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Start listening for playlist manager updates
		if ( playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the seek bar
		updateProgressBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the playlist position
		savePlaylistPosition();

		// Save the fact that we're not retaining the recycler view
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being retained
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onStop() {
		super.onStop();

		// Automatically save the updated playlist
		// but only if we are not in the middle of expanding it
		if ( playlistExpandable && !Audio339993_PlaylistManager.isSavingOrExpanding(this) ) {
			// Only expandable playlists are saved; non-expandable ones are rebuilt from resources
			// in onCreate.
			savePlaylist();
		}

		// Stop the cache service updater
		if ( cacheSyncTask != null ) {
			// After cancel(true), the task's isCancelled checks end the loop and the list refresh
			// is skipped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service
		if ( serviceBound || serviceBindRequested ) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Both flags are cleared so the next onStart binds again.
			serviceBindRequested = false;
		}
		if ( blinkHelper != null ) {
			blinkHelper.stop();
		}
		if ( currentTimeView != null ) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		// Stop listening for audio updates
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for set ringtone updates
		if ( setRingtoneReceiver != null ) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for playlist manager updates
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't display this info when the activity is not in focus
		titleView = null;
		// Clearing these forces a fresh lookup after restart. A null titleView also makes
		// updateProgressBar reload the title from the service.
		seekBar = null;

		// Make sure the refresh action is restored
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop any track info request
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
		switch ( id ) {
			case 2:
			{
				// Use this track info view as the dialog layout
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Build the dialog
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialogBuilder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears the flag, so it is not
								// shown again after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new
						DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
			}
			break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new
					DialogInterface.OnCancelListener() {
						// Interrupt the getting track info task if the user hits Back
						@Override
						public void onCancel(DialogInterface dialog) {
							// Back cancels the running fetch and drops the pending item, so
							// neither is restored later.
							if ( trackInfoTask != null ) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;

								// Hide the dialog
								removeDialog(3);
							}
						}
					});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}

		// Return the new dialog
		return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case 2:
			{
				if ( showingTrackInfo && trackInfoView != null ) {
					// Set the track title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( textView != null ) {
						// An empty title shows track_has_no_title. Every other section is hidden
						// when its text is null or empty.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					// Set the artist
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View dividerView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						// Make the fields visible
						if ( header != null ) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						// Show the content
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide the fields
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set the album
					header = trackInfoView.findViewById(R.id.album_heading);
					dividerView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						// Make the fields visible
						if ( header != null ) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						// Show the content
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide the fields
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set the year
					header = trackInfoView.findViewById(R.id.year_heading);
					dividerView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						// Make the fields visible
						if ( header != null ) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						// Show the content
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide the fields
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set the shoutcast info
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						// Make the fields visible
						if ( header != null ) {
							header.setVisibility(View.VISIBLE);
						}
						if ( dividerView != null ) {
							dividerView.setVisibility(View.VISIBLE);
						}

						// Show the content
						if ( textView != null ) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide the fields
						if ( header != null ) {
							header.setVisibility(View.GONE);
						}
						if ( dividerView != null ) {
							dividerView.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set the description
					header = trackInfoView.findViewById(R.id.description_heading);
					dividerView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						// Make the fields visible
						if ( header != null ) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						// Show the content
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ( scrollView != null ) {
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						// Hide the fields
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3:
			{
				if ( pendingTrackItem != null ) {
					final AudioItem item = pendingTrackItem;
					final boolean isLiveStream = item.type.isLiveStream();

					// A live stream is queried only when its URL differs from lastUrl; otherwise
					// the dialog opens without stream metadata.
					if ( isLiveStream ) {
						// Read stream info headers
						if ( hasNewUrl(item.uri) ) {
							// Execute a new task
							pendingTrackItem = item;
							StreamInfoTask.DownloadListener callback = new Audio339993DownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);	
						}
						else {
							// No changes since last retrieval
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {// Download file
						pendingTrackItem = item;
						TrackInfoListener callback = new Audio339993TrackInfoListener(this, item);

						if ( item.isAsset() ) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								// Look for the item as an asset
								String url = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String path;
								// Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or
								// empty folder uses the url alone.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + url;
								}
								else {
									path = url;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							}
							catch ( IOException e ) {
								e.printStackTrace();
								// A missing asset still opens the info dialog, just without extra
								// data.
								trackInfoTask = null;

								// Show the item as-is
								pendingTrackItem = null;
								if ( handler != null ) {
									handler.post(new Audio339993ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else { 
							// Download it
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// Hide the dialog
					if ( handler != null ) {
						// With no pending item, the progress dialog is closed and the failure told.
						// The removal is posted so it happens after the dialog has been shown.
						handler.post(new Audio339993TrackInfoErrorRunnable(this));
					}
				}
			}
			break;
			default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save task requests
		if ( pendingTrackItem != null ) {
			outState.putParcelable(STATE_SHOWING_TRACK_INFO_TASK, pendingTrackItem);
		}

		// Save state variables
		outState.putString(STATE_LAST_URL_HTML, lastUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is showing; otherwise
		// it is not written.
		if ( showingTrackInfo && trackInfoView != null ) {
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SHOWING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_SHOWING_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_SHOWING_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_SHOWING_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_SHOWING_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_SHOWING_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_SHOWING_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onClick(View v) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					// Play always hands the local playlist to the service, starting at its current
					// index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getString(R.string.Audio339993_activity_title);
				}
			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if ( id == R.id.prev ) {
				// Move to the previous track
				if ( isPlayingPlaylist() ) {
					// When the service plays this list, the service moves the track. Otherwise
					// only the local selection moves and nothing plays.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if ( playlist != null ) {
					playlist.previous();

					// Update the display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.next ) {
				// Move to the next track
				if ( isPlayingPlaylist() ) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if ( playlist != null ) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Update the display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.indicator_shuffle ) {
				// The user has clicked the shuffle indicator
				if ( loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					// The toggle reads the saved mode rather than the playlist's, so it works
					// before a playlist has loaded.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( id == R.id.indicator_repeat ) {
				// The user has clicked the repeat indicator
				Playlist.RepeatMode mode = loadRepeatMode();
				// Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch ( mode ) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share item as an action
		if ( shareAsAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share item
			menu.removeItem(R.id.share);
		}

		// Only show the refresh item when the playlist can be refreshed
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the spinner that was requested before the menu existed.
			if ( startProgressWhenReady ) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			// Without a refresh action, refreshMenuItem stays null and spinner calls only set the
			// pending flag.
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.ShuffleMode mode = loadPlaylistMode();
				MenuItem selectedItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( selectedItem != null ) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int selectedItemId = R.id.repeat_mode_off;
				switch ( mode ) {
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem selectedItem = submenu.findItem(selectedItemId);
				if ( selectedItem != null ) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.  The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		int id = item.getItemId();
		switch ( id ) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Shuffle choices leave result false, so the superclass also sees the event.
				setPlaylistMode(shuffleMode, null);
			break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
			break;
			case R.id.repeat_mode_off:
				// Repeat choices are ignored until a playlist exists.
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
			break;
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			break;
			case R.id.refresh:
				// Re-expand the playlist
				savePlaylistPosition();
				expandPlaylist();
				result = true;

				getEventKey();
				getString(R.string.Audio339993_activity_title);
			break;
			case R.id.share:
				// Share what is currently playing
				String text = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String trackTitle = audioService.getNowPlayingText();
					// The service's title is shared unless it is the no_track placeholder. The URL
					// is added only when the item allows it.
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
						// Share the current track
						text = getString(R.string.listening_to, trackTitle);
					}

					// Check preferences to see if the user wants to share the stream
					// URL
					AudioItem current = audioService.getCurrentItem();
					if ( current != null ) {
						if ( current.isRemote() ) {
							if ( text.length() > 0 ) {
								text += " ";
							}
							text += current.uri;
						}
					}
				}
				else if ( playlist != null &&
					playlist.getCurrentIndex() != -1 ) {
					// Without a track in the service, the local current item is described instead.
					// An empty text falls back to the default title.
					text = buildTrackDescription(playlist.getCurrentItem());
				}
				if ( text.length() == 0 ) {
					text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}

				// Build the implicit intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				// Start the share activity
				startActivity(shareIntent);
				result = true;
			break;
		}

		if ( !result ) {
			// Let the superclass handle the event
			boolean superHandlesEvent = super.onOptionsItemSelected(item);
			if ( superHandlesEvent ) {
				result = true;
			}
		}

		return result;
	}
}
