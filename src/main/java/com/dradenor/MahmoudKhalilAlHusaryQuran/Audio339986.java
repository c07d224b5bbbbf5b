/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives a bound AudioService by sending it start-service intents. The playlist
 * is either built straight from four resource arrays or, when expandable, loaded and expanded by a
 * separate playlist manager service, whose broadcasts PlaylistManagerReceiver turns into the
 * activity's list, a sync with the audio service and a fresh CacheSyncTask. onStart binds the
 * audio and cache services and registers three receivers, and onStop releases them and saves the
 * playlist file. Shuffle and repeat modes persist in shared preferences, and the context menu
 * routes sound, share, track info and cache actions by group id.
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

public class Audio339986 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them
	 * in; preparing the "getting" dialog is what starts the background info fetch, and
	 * showTrackInfo removes that dialog before it shows the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share actions use it
	 * to look up the app name for their fallback text.
	 */
	int themeId = -1;
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it for permission with the
	 * "none" key.
	 */
	private static AdPolicy adGate = new AdPolicy();

	/**
	 * Text shown by the track info dialog. These fields outlive the dialog: onSaveInstanceState
	 * writes them, onCreate reads them back, and onPrepareDialog hides each section whose string
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
	 * the view while the dialog shows, and onPrepareDialog restores it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * True while the info dialog should be displayed. Its OK button or a cancel clears it,
	 * onPrepareDialog fills the views only while it is set, and a restored true value makes
	 * onCreate load the playlist with a cache age of 0.
	 */
	boolean trackInfoShowing;
	/**
	 * Compared against an item's URI by isNewSource to decide whether a live stream needs a new
	 * stream info fetch; it is saved and restored with the instance state.
	 */
	volatile String lastSourceUrl;
	/**
	 * Item whose info is being fetched. Context menu group 6 sets it before showing the progress
	 * dialog, onSaveInstanceState parcels it, and showTrackInfo, a dialog cancel and onDestroy
	 * clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running StreamInfoTask, AssetInfoTask or FileInfoTask; it is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingInfoTask;

	//  Status text
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the refresh spinner should run but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu then starts the spinner. It is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needsRefreshAction;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. It chooses between the
	 * manager load/expand path and a direct build, and it gates the reload in onRestart and the
	 * save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts track 0; onCreate clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	/**
	 * Sound type (1 to 3) and track index waiting for a permission answer, with -1 meaning none.
	 * Every exit from the permission flows, including a cancel, a denial or a finished request,
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one already shown.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next and the title and time text; applyThemeColors, called
	 * from onCreate, overwrites this initial value.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons in their inactive modes; applyThemeColors derives it
	 * from primaryColor.
	 */
	private int accentColor = -536870913;
	private int controlsBackgroundColor;
	/**
	 * serviceBindRequested is set before each bindService call, so onStart and playTrack never
	 * bind twice. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blinking time label; the blinkTimer runnable flips it on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the info fetch error paths use it to touch dialogs and views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Views looked up lazily and cached. onStop drops titleView and seekBar so they are looked up
	 * again after a restart, and playTrack drops titleView so refreshPlaybackUi fetches fresh
	 * now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * At most one sync task is kept here; a loaded or expanded playlist replaces it, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader cacheRequest;

	/**
	 * Builds the share text. Title "T", album "A", no artist and year "Y" give "T (A, Y)", and a
	 * playable item then gets a space and its URL appended. With no title only the URL is used,
	 * and with neither, as for a null item, the result is "" so the caller falls back to the app
	 * name. Any other text goes through the listening_to format.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Starts empty, so a null item or an item with neither title nor URI returns "".
		String titleText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the non-empty parts are joined, with ", " between them. For example, artist
				// "R" and year "Y" without an album give "T (R, Y)", and an album alone gives "T
				// (A)".
				if (hasAlbum || hasArtist || hasYear) {
					String info = title + " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasArtist) {
						info += artist;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					title = info + ")";
				}
				// Only remote items get their URI appended after the title; local items keep the
				// plain title. The title is non-empty here, so the separating space is always
				// added.
				if (item.isRemote()) {
					titleText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					titleText = title;
				}
			} else {
				// With no title, the URI alone is used for any item type, remote or local.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					titleText = item.uri;
				}
			}
		}
		// An empty label stays empty instead of being formatted into listening_to, so callers can
		// test its length and substitute the app name.
		int resId = R.string.listening_to;
		String msg = titleText.length() > 0 ? this.getString(resId, titleText) : "";
		return msg;
	}

	/**
	 * Loads track list for this activity
	 */
	private void loadPlaylist(long maxCacheAge)
	{
		// Asks the playlist manager service to load the saved playlist file, accepting a cached
		// copy up to maxCacheAge milliseconds old. The answer comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; onCreate passes 0 when track
		// info is pending and 24 hours otherwise.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio339986_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339986_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		this.startService(intent);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The pending task and item are dropped first, so a later dialog cancel or onDestroy does
		// not try to cancel a task that has finished.
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the main-thread handler because it removes and shows
			// dialogs and writes fields that onPrepareDialog reads there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before the info dialog opens; removeDialog also
					// makes the next showDialog rebuild it through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String note = "";
					// A null result or the DownloadResult.empty() instance, compared by reference,
					// shows only the item's title and an empty stream section.
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the item title, a
						// blank line, then the song title.
						if (result.getSongTitle().length() > 0) {
							note = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							note = item.title;
						}
						trackInfoTitle = note;
						int resId;
						// A non-zero online value selects the online wording.
						if (result.online != 0) {
							resId = R.string.metadata_status_online;
						} else {
							resId = R.string.metadata_status_offline;
						}
						String status = getString(resId) + lineSeparator;

						// Stream status lines are joined with the platform line separator in this
						// order: online state, current and unique listeners, peak, maximum, and
						// bitrate, the last without a trailing separator.
						int rsrcId = R.string.metadata_current_listeners;
						int current = result.currentListeners;
						int total = result.uniqueListeners;
						String infoStr = getString(rsrcId, current, total);
						status += infoStr + lineSeparator;

						rsrcId = R.string.metadata_peak_listeners;
						current = result.peakListeners;
						status += getString(rsrcId, current) + lineSeparator;

						rsrcId = R.string.metadata_max_listeners;
						current = result.maxListeners;
						status += getString(rsrcId, current) + lineSeparator;

						rsrcId = R.string.metadata_bitrate;
						current = result.bitrate;
						status += getString(rsrcId, current);

						trackInfoShoutcast = status;
					} else {
						note = item.title;
						trackInfoTitle = note;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag has to be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewSource(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle icon based on shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Active shuffle is tinted with primaryColor and sequential with accentColor. The drawable
		// is only reset for non-shuffle modes, so SHUFFLE keeps the current icon image.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			//  Update icon
			int tint;
			// Unknown modes are treated like SEQUENTIAL and return early after tinting.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = accentColor;
					break;
				case SHUFFLE:
					tint = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = accentColor;
					shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Changes the shuffle mode for the playlist
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
		// The activity's own list is reshuffled on SHUFFLE. The service's list below is reshuffled
		// only when hasSameOrder reports that it differs from the activity list, or when the
		// activity has no list.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service may be unbound, or may hold no playlist; both cases skip the update.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		//  Update shuffle icon
		updateShuffleIcon(shuffleMode);

		// A preferences file shared under the AudioActivity name stores the mode by enum name, and
		// getShuffleMode reads it back with valueOf. commit writes synchronously, so a
		// getShuffleMode call right after this sees the new value.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		// Callers from the options menu pass null, which changes the mode without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Updates the repeat icon based on repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in the accent tint, ONE_TRACK shows the repeat-one icon
		// in the primary tint, and ALL_TRACKS shows the plain icon in the primary tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			//  Update icon
			int tint;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					tint = primaryColor;
					break;
				default:
					tint = accentColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Changes the repeat mode for the playlist
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
		// The service gets the mode through its setter, while the activity list's field is
		// assigned directly; both may be absent.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Persisted as REPEAT_MODE in the same shared file that getRepeatMode reads.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows a dialog prompting the user to confirm.
	 *
	 * @param message            text prompt
	 * @param listener           responds to button presses
	 * @param cancelListener     responds when user presses back button
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the back
		// button reaches only cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Updates the visibility of the play and pause buttons so that
	 * either one or the other is visible, depending on state.
	 * The pause button is only shown if playback is active for the
	 * owning activity.
	 *
	 * @param isPlaying indicates whether playback is currently active
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		//  If audio is not playing, the play button should be shown
		//  even if playback was initiated by a different activity

		boolean activePlayback = isPlaying && isPlaylistActive();
		// Buttons are looked up lazily and cached; the null checks allow for a layout where the
		// controls stub did not inflate.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Exactly one of the two buttons ends up visible.
			if (activePlayback)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (activePlayback)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewSource(final String url)
	{
		// Returns true for a non-null URL that differs from lastSourceUrl; a null lastSourceUrl
		// with URL "x" gives true, and a null URL gives false.
		boolean newSource = (url != null && !url.equals(lastSourceUrl));
		return newSource;
	}

	private void setSoundWithPermission(final int soundType, int trackIndex) {
		// The request is stored first, so the rationale dialog and onRequestPermissionsResult can
		// finish it later. The same soundType value also serves as the permission request code,
		// which is how onRequestPermissionsResult maps the answer back to a sound type.
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		int granted = PackageManager.PERMISSION_GRANTED;
		// Setting a sound here requires external storage write access at runtime.
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != granted) {
			// When Android asks for an explanation, the confirm dialog is shown first and the
			// request happens only after OK. A cancel or back press clears the pending values
			// instead.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				int resID = R.string.file_save_permission_request;
				String message = this.getString(resID);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								//  OK button
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pending field as the request code, which equals
									// soundType unless another request replaced it meanwhile.
									ActivityCompat.requestPermissions(Audio339986.this,
																      new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
																      pendingPermissionType);
									break;

									//  Cancel button
								case DialogInterface.BUTTON_NEGATIVE:
								case DialogInterface.BUTTON_NEUTRAL:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};
				// Backing out of the dialog counts as a refusal and forgets the request.
				DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed: the system prompt is shown directly, and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio339986.this,
												  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  soundType);
			}
		} else {
			// Permission already held, so the sound is set now. Menu type 3 maps to sound type 4,
			// the value getSoundTypeName accepts for alarms; types 1 and 2 pass through unchanged.
			switch (soundType) {
				case 1:
					setItemAsSound(trackIndex, 1);
					break;
				case 2:
					setItemAsSound(trackIndex, 2);
					break;
				case 3:
					setItemAsSound(trackIndex, 4);
					break;
			}
			// Cleared here because no permission result will follow; an unknown type also ends
			// here without doing anything.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Get the user's confirmation to change the write settings (prompt for
	 * permission if required)
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// Stored so that onActivityResult can resume the same request after the user returns from
		// the system settings screen.
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		int resID = R.string.write_settings_permission_request;
		String message = this.getString(resID);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK opens the system screen that grants this package permission to modify
					// system settings; cancel or any other button forgets the request.
					switch (which)
					{
						//  OK button
						case DialogInterface.BUTTON_POSITIVE:
							// The result comes back to onActivityResult under
							// REQUEST_WRITE_SETTINGS, which checks canWriteSettings again rather
							// than relying on the result code.
							Intent manageWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri packageUri = Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran");
							manageWrite.setData(packageUri);
							startActivityForResult(manageWrite, REQUEST_WRITE_SETTINGS);
							break;

						//  Cancel button
						case DialogInterface.BUTTON_NEGATIVE:
						case DialogInterface.BUTTON_NEUTRAL:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		// A back press on the prompt forgets the request, just like the cancel button.
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			};

		showConfirmDialog(message, listener, cancelListener);
	}

	/** Shows a short toast, reusing the same toast instance */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and then reused, so repeated taps replace
			// its message rather than queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Sets the text strings for the total time label */
	private void setTotalTimeText(String totalTime) {
		// The total time label is looked up once and cached; a missing view is ignored.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls with their layout color; otherwise the color is
		// stored and applied to the music_controls container.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// A foreground of -1 is passed through, and applyThemeColors then takes the color from the
		// toolbar theme.
		applyThemeColors(foregroundColor);
	}

	/**
	 * Applies theme foreground and background colors to
	 * controls.
	 */
	private void applyThemeColors(int foregroundColor)
	{
		// A foreground of -1 resolves primaryColor from the toolbar theme's text color. If that
		// theme attribute resolves to 0, the previous value stays.
		if (foregroundColor == -1)
		{
			int styleResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleResID != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResID));
			}
		} else {
			primaryColor = foregroundColor;
		}
		// The accent defaults to the primary color and becomes the theme's secondary text color
		// when the toolbar theme resolves.
		accentColor = primaryColor;
		int styleResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleResID != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleResID), primaryColor);
		}

		// primaryColor goes to play, pause, previous, next, the title and both time labels.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// accentColor goes to the shuffle and repeat icons; updateShuffleIcon and updateRepeatIcon
		// later switch to primaryColor for the active modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	private void setItemAsSound(int trackIndex, final int soundType)
	{
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and, for ringtones only, a cellular radio. Each failure shows a long
		// toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An invalid index leaves item null, which produces the "could not get selected
				// item" toast.
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					// A live stream has no file that could be set as a sound.
					boolean unableToSet = item.type.isLiveStream();
					if (unableToSet)
					{
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the type go to SetRingtoneService; its
						// RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver, registered
						// in onStart.
						Intent intent = new Intent(Audio339986.this, SetRingtoneService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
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
			// getSoundTypeName throws for any type other than 1, 2 or 4; every shown caller passes
			// one of those.
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text strings for the current time label
	 */
	private void setCurrentTimeText(String currentTime)
	{
		// The current time label is cached once found; the blink code also reads currentTimeView
		// directly.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Starts playback of a track at the specified position
	 * within the playlist.  Note that the track may already
	 * be current, or in use by the audio service.
	 *
	 * @param trackIndex zero-based index to track within playlist
	 */
	private void playTrack(int trackIndex)
	{
		// The activity list's current index moves first, so the list highlights the track even
		// when the service is not bound and nothing is sent.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The track comes from the adapter, which refreshList creates; if there is no adapter or
		// no service yet, the method only updates the current index.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (track != null && audioService != null)
		{
			// The service gets the whole list with trackIndex 0 and autoplay off; the track
			// actually played travels in the TRACK_INDEX extra of the play intent.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			// The play command goes through startService, so it is delivered even if the binding
			// is still pending.
			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());
			//  Pass index that will be played by service for current playlist
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			//  Set no title for the moment to avoid using of title from previous track
			//  next time broadcast is received
			titleView = null;

			// serviceBindRequested is set before binding, so onStart does not bind again and
			// onStop knows to unbind. When already bound, the UI refreshes at once; otherwise
			// onServiceConnected does it.
			if (!serviceBound)
			{
				//  Bind to the service if not yet bound
				serviceBindRequested = true;
				bindService(intent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Sets the text strings for the title label
	 *
	 * @param info          title of now playing element
	 */
	private void setNowPlayingText(String info)
	{
		// statusText is updated even when the title view cannot be found, so the text can still be
		// saved and restored.
		statusText = info;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(info);
		}
	}

	/** Gets text representation for a sound type */
	private String getSoundTypeName(int soundType) {
		int resID;
		// Only 1 (ringtone), 2 (notification) and 4 (alarm) are accepted. Menu type 3 must be
		// converted to 4 before it reaches here, or this throws IllegalArgumentException.
		switch (soundType) {
			case 1:
				resID = R.string.ringtone;
				break;
			case 2:
				resID = R.string.notification_sound;
				break;
			case 4:
				resID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		String name = getString(resID);
		return name;
	}

	private static String getEventName(){
		// Lowercases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expand the set of tracks in list without blocking the main thread
	 */
	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the list from the four resource arrays and save it
		// afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, or as ERROR with status
		// ERROR_EXPANDING; both stop the spinner started here.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Audio339986_PlaylistManager.class);
		// The expander carries only the id, source, modes and owner here; the track data are
		// referenced through the resource ids in the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio339986/playlist_817945_548182_339986";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The playlist travels to the manager through its static setter rather than the intent,
		// and is set before startService is called.
		Audio339986_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339986_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339986_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339986_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339986_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339986_playlist.json");
		//  Save after expanding
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner shows at once if the refresh menu item exists, and is otherwise deferred to
		// onCreateOptionsMenu.
		startRefreshAnimation();
	}

	@Override
	protected final void setContentLayout() {
		// The controls stub, the recycler, the seek bar and the ad layout are looked up by id
		// after this layout is set.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		// Reloads the banner in the same contentAdLayout that onCreate fills.
		super.refreshAds();

		//  Show ad(s) if appropriate
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the track position;
		// onContextItemSelected reads both back. An invalid position adds nothing, so the menu
		// stays empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry (group 6) is offered only for a non-null item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its flag and a device that reports a phone type.
			if (ringtoneMenuEnabled && hasCellularRadio())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Updates list with the newly loaded or expanded playlist.
	 */
	private void refreshList()
	{
		// Called once a playlist exists or changes. The adapter is created on the first call and
		// is given the new playlist afterwards, so the RecyclerView keeps one adapter.
		if (recyclerView == null)
		{
			return;
		}
		// The activity passes itself three times: as context and as its item click and context
		// menu listener.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio339986));                //  playlist may be null here
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position that savePosition stored under "listIndex" in this
		// activity's private preferences; it starts at 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int DEFAULT = 0;
			int listIndex = preferences.getInt("listIndex", DEFAULT);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending refresh needs both a playlist and a bound service; otherwise the flag stays
		// set for onServiceConnected to handle.
		if (pendingPlaylistRefresh && playlist != null && audioService != null) {
			boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
			// Because && binds tighter than ||, track 0 starts when the service is stopped, or
			// when it is paused on a different track list.
			if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
				playTrack(0);
			}
			// The flag clears even when nothing was started, so the check runs once.
			pendingPlaylistRefresh = false;
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getString(R.string.Audio339986_activity_title);
	}

	/**
	 * Returns repeat mode for playlist
	 *
	 * @return repeat mode (or default mode)
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. valueOf never returns null and throws
		// IllegalArgumentException for a stored name that is not a RepeatMode, so the fallbacks
		// below run only if no preferences object is returned.
		Playlist.RepeatMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String playlistRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			playlistMode = Playlist.RepeatMode.valueOf(playlistRepeatMode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.repeatMode;
			} else if (audioService != null) {
				playlistMode = audioService.getRepeatMode();
			} else {
				playlistMode = Playlist.RepeatMode.OFF;
			}
		}
		return playlistMode;
	}

	/**
	 * Returns shuffle mode for playlist
	 *
	 * @return shuffle mode (or default mode)
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the stored PLAYLIST_MODE first, defaulting to SEQUENTIAL,
		// then the activity list, the service and SEQUENTIAL.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String playlistShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistShuffleMode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Saves the list position and playback state to preferences
	 */
	private void savePosition()
	{
		// Saves the first fully visible row, or 0 when none is fully visible. With a playlist it
		// also saves the playback state name and the current index, all in one synchronous commit.
		if (layoutManager != null) {
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == RecyclerView.NO_POSITION) {
				firstItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {

				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstItemPosition);

					// Without a playlist only the scroll position is written, and earlier playback
					// values stay in place.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service is bound, the activity has a list, and that list has the same
		// tracks as the service's. Seeking, previous/next routing, button state and every
		// AudioServiceReceiver update depend on this.
		boolean activePlayback = audioService != null	//  Service is active
								 && playlist != null	//  activity playlist is ready
								 && playlist.isSameAs(audioService.getPlaylist());
		return activePlayback;
	}

	/**
	 *  Checks whether app can write settings
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (API 23) there is no runtime check for writing settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio; only a reported PHONE_TYPE_NONE
		// returns false.
		boolean useCell = manager == null ||
						  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return useCell;
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/** Gets the display title for this activity */
	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio339986_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared AdPolicy allows them for the "none" key.
		boolean accepted = adGate.isAllowed(this, "none");
		return accepted;
	}

	private void startRefreshAnimation() {
		boolean startPendingAnimation = true;

		//  The refresh menu item is only available after the options menu
		//  is created; otherwise the animation starts when the menu is ready.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startPendingAnimation = false;
		}
		// The flag stays true only for a deferred start, which onCreateOptionsMenu picks up; when
		// the item exists, the progress view is installed right away and the flag is false.
		refreshAnimating = startPendingAnimation;
	}

	private void stopRefreshAnimation() {
		// Removing the action view restores the plain refresh icon; clearing the flag cancels a
		// deferred start too.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/** Shows the current time label and stops it from blinking */
	private void stopBlinking() {
		// The label is made visible again so that stopping never leaves it hidden in the middle of
		// a blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Makes the current time label blink */
	private void startBlinking() {
		// Each BlinkTimer tick runs the runnable at the end of the class, which toggles the
		// label's visibility.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Resets the seek bar and current time label */
	private void resetProgress() {
		// Used when playback stops: the thumb goes to 0 and the label reads 0:00.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands the given playlist to the audio service, keeping the
	 * service's current track selected in it when possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, keeping the service's current track selected in it
		// where possible. Without a bound service or a new list, nothing happens; when the service
		// holds no list, the new one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list no longer matches the activity list, the new list is
				// handed over only if it has the same tracks as the service list; otherwise the
				// method returns and the service keeps its own tracks.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's current index is used when it points at the item the
					// service is playing. Otherwise that item is searched for in the new list,
					// first as an item and then by URI; for example, a track playing at position 5
					// of the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, whether or not an
				// index was carried over.
				newPlaylist.playbackState = audioService.getState();
			}
			// trackIndex is reset to 0 each time a list is handed to the service, as in every
			// other hand-over in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/** Updates the user interface with the current playback state */
	private void refreshPlaybackUi()
	{
		// The seek bar is always looked up again, because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this activity's list is not the one playing, the bar is disabled and the labels
			// and buttons are left unchanged.
			if (audioService == null || !isPlaylistActive())
			{
				//  Controls are disabled until the user commits to
				//  and begins playing a track
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// Without a track the bar is enabled but reset to 0 and no times are shown.
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// A title is fetched from the service only when titleView is null, which
					// happens after playTrack or onStop.
					if (titleView == null)
					{
						String title = audioService.getNowPlayingText();
						setNowPlayingText(title);
					}

					String currentText;
					//  Position may be -1 if no track is active or player wasn't able to get position
					int seekPosition = audioService.getPosition();
					// The service reports -1 when it has no position, which shows as 0 and "0:00";
					// the same is done for a duration of -1 below.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentText = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					// Set total length of time
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					// While playing, progressUpdater is posted to run after one second, and it
					// keeps itself going from there.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every refresh; only user drags are acted on.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						//  Seek when the user moves the seek bar, but only if
						//  this activity's playlist is the active one
						if (!fromUser)
						{
							return;
						}
						// The label follows the thumb whenever the service is bound, even if
						// seeking is skipped because another list is active.
						if (Audio339986.this.audioService != null) {
							if (isPlaylistActive()) {
								Audio339986.this.audioService.seekTo(progress);
							}
							String currentText = TimeFormatter.format(progress);
							setCurrentTimeText(currentText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// The play and pause buttons are updated only on this enabled branch.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Polls the service once a second: it moves the thumb and time label, and posts itself again
	 * only while the service is playing. A null service or seek bar, as after onStop, ends the
	 * chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The check sits inside the runnable, because the service reference can be cleared in
			// onDestroy after this was posted.
			if (Audio339986.this.audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = Audio339986.this.audioService.getPosition();
				if (position != -1)
				{
					Audio339986.this.seekBar.setProgress(position);
					String currentText = TimeFormatter.format(position);
					setCurrentTimeText(currentText);
				}
				else
				{
					Audio339986.this.seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// When playback pauses or stops, the chain ends without being reposted;
				// refreshPlaybackUi starts a new one on the next Playing state.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();
			// Play needs a bound service. The activity list is handed over, and the play intent
			// carries that list's current index, or 0 with no list, plus a player type of 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());
					int playlistTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlistTrack);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getString(R.string.Audio339986_activity_title);
				}
			} else if (id == R.id.pause) {
				// Pause and stop only send the action to the bound service; when unbound, the taps
				// do nothing.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
											   null,
											   this,
											   audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
											   null,
											   this,
											   audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this activity's list is the one playing, the service changes the track.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(),
											   null,
											   this,
											   audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					// Otherwise only the activity list's current index moves, and the whole list
					// is repainted so the highlight follows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
											   null,
											   this,
											   audioService.getClass());
					this.startService(intent);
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
				// Toggles the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				} else {
					String toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				}
			} else if (id == R.id.indicator_repeat){
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode) {
					case OFF:
						String toastText = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
						break;
					case ONE_TRACK:
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
						break;
					case ALL_TRACKS:
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastText);
						break;
				}
			}
		}
	}

	/**
	 * Saves the current playlist to internal storage
	 */
	private void savePlaylistFile()
	{
		// Asks the playlist manager to write the list to the same file that loadPlaylist reads.
		// The list travels through the static setter, and the finishing PLAYLIST_SAVED broadcast
		// changes nothing here.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio339986_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339986_playlist.json");
		Audio339986_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request is handled here; every result is also passed on to the
		// superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			boolean canChangeSound = canWriteSettings();
			if (canChangeSound) {
				// With permission now granted, the stored request continues to the storage
				// permission step, provided both pending values are set.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				// Still not allowed, so the request is dropped.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps run in order: title, control stub, click listeners, list view, restored state,
		// playlist source, audio and ad setup, rotation and colors.
		super.onCreate(savedInstanceState);
		final int titleRes = R.string.Audio339986_activity_title;
		setActivityTitle(titleRes);

		//  Set up controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with the music_controls layout; if inflation yields no view, the
		// stub is hidden.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps its own id instead of taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View stubbedView = controlsStub.inflate();
			if (stubbedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Each control is optional, so the click listeners are attached only to the views that
		// exist.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			{playButton.setOnClickListener(this);}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			{pauseButton.setOnClickListener(this);}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			{imageButton.setOnClickListener(this);}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			{imageButton.setOnClickListener(this);}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			{shuffleButton.setOnClickListener(this);}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			{repeatButton.setOnClickListener(this);}

		// Unlike the controls, the recycler is required: it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio339986.this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1)
		{
			themeId = ThemeColors.getThemeId(this);
		}

		boolean isPending = false;
		// The restored state brings back the track info dialog, the now-playing text and the
		// refresh flags.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing dialog or a restored fetch item marks track info as pending, which later
			// forces a cache age of 0.
			isPending = trackInfoShowing;
			lastSourceUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			//  Status
			statusText = savedInstanceState.getString("StatusText");
			// The restored text is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setNowPlayingText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A refresh request never carries over a recreation.
		pendingPlaylistRefresh = false;

		// When the manager is idle, the playlist is loaded here; when it is busy, its coming
		// broadcast will deliver the list.
		if (!Audio339986_PlaylistManager.isLoadingOrExpanding(this))
		{
			int typesResId = R.array.Audio339986_track_types;
			int filesResId = R.array.Audio339986_track_files;
			// An expandable list goes through the manager service; a fixed list is built directly
			// from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
			if (playlistExpandable)
			{
				//  Load playlist, including track descriptions
				//  Check for freshness of cache file
				needsRefreshAction = true;
				long cacheFreshness = 0;
				// 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before it is widened to
				// long. A cache age of 0 is used while track info is pending.
				if (!trackInfoShowing && !isPending)
				{
					cacheFreshness = 24 * 3600 * 1000;     //  24 hours in milliseconds
				}
				loadPlaylist(cacheFreshness);
			}
			else
			{
				// Built with the same id that expandPlaylist uses, so the playlist-matching checks
				// against the service can treat the two as the same list.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio339986/playlist_817945_548182_339986";

				int trackFilesRes = R.array.Audio339986_track_files;
				int trackTitlesRes = R.array.Audio339986_track_titles;
				int trackDescriptionsRes = R.array.Audio339986_track_descriptions;
				int trackTypesRes = R.array.Audio339986_track_types;
				builder = builder.fromResources(this, trackFilesRes, trackTitlesRes, trackDescriptionsRes, trackTypesRes);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				// A fixed list is shown at once, without any manager broadcast.
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, no saved flags exist, so expandability
			// is computed again; the refresh menu item is needed exactly when the list is
			// expandable.
			if (savedInstanceState == null)
			{
				int typesResId = R.array.Audio339986_track_types;
				int filesResId = R.array.Audio339986_track_files;
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
																			 typesResId,
																			 filesResId);
			}
			// The spinner tracks an expansion already in progress.
			if (Audio339986_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelled here so the task's completion does not try to show a dialog for a destroyed
		// activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Only the reference is dropped; onStop has already unbound.
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced onto the action bar with its icon; otherwise it is removed
		// from the menu.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spinner deferred by
		// startRefreshAnimation begins now that the item exists.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class, which supplies the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id holds the track position that onCreateItemContextMenu stored, and -1 means
		// the item is not from that menu.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// The group id selects the action. Handled groups return true even when the action could
		// not run.
		switch (groupId)
		{
			case 1:
				if (ringtoneMenuEnabled) {
					// When system settings may be written, the request goes to the storage
					// permission step; otherwise the write-settings prompt comes first. The same
					// applies to groups 2 and 3.
					boolean canChangeSound = canWriteSettings();
					if (canChangeSound) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					boolean canChangeSound = canWriteSettings();
					if (canChangeSound) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					boolean canChangeSound = canWriteSettings();
					if (canChangeSound) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Group 4 shares the selected track as plain text through a chooser-free ACTION_SEND.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String listening = buildTrackLabel(item);
							// An empty label, from a track with neither title nor URI, falls back
							// to "listening to" the app name.
							if (listening.length() == 0) {
								listening = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listening);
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
			// Group 6 only records the item and shows the progress dialog; onPrepareDialog then
			// starts the matching info task.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Groups 11 and 12 cache a downloadable, non-live track: 11 asks for playback after
			// download and 12 does not. A bound cache service is called directly; otherwise a
			// DOWNLOAD intent starts it.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Live streams and items that cannot be downloaded are skipped without any
						// message.
						boolean enableCache = item.isDownloadable() && !item.type.isLiveStream();
						if (enableCache) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri, false, true);
							} else {
								Context context = getApplicationContext();
								Class<?> dest = AudioCacheService.class;
								Intent exploreIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, context, dest);

								exploreIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
								exploreIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
								startService(exploreIntent);
							}

							getEventName();
							getString(R.string.Audio339986_activity_title);
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						boolean enableCache = item.isDownloadable() && !item.type.isLiveStream();
						if (enableCache) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri, false, false);
							} else {
								Context context = getApplicationContext();
								Class<?> dest = AudioCacheService.class;
								Intent exploreIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, context, dest);

								exploreIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
								boolean startPlayback = false;
								exploreIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", startPlayback);
								startService(exploreIntent);
							}
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it, nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getString(R.string.Audio339986_activity_title);
				break;
			// Group 16 pauses, and group 17 below stops, only when the chosen row is the current
			// track of the list the service is playing.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean useCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
										 playlist.isCurrentIndex(trackIndex);
					if (useCurrent)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						//  If current, pause playback
						Intent intent = new Intent(audioService.getPauseAction(),
												   null,
												   this,
												   audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean useCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
										 playlist.isCurrentIndex(trackIndex);
					if (useCurrent) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						//  Stop playback
						Intent intent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Group 18 restarts a track. The current track seeks to 0 and its stored progress
			// resets; any other track only has its stored progress reset, and only when the cache
			// service is bound.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
									  playlist.isCurrentIndex(trackIndex);
					if (current)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							current = true;
						}
					}
					// The list is repainted only when something changed, so that its progress
					// display reflects the reset.
					if (current) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, either through the bound service or through a
			// DELETE intent that starts it.
			case 19:
				//  Delete file for media item from cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
						} else {
							Context context = getApplicationContext();
							Class<?> service = AudioCacheService.class;
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
													   null,
													   context,
													   service);

							String fromUri = item.uri;
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handled decides whether the superclass also sees the item. Shuffle choices always pass
		// through to it; repeat choices pass through only when there is no playlist.
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// The scroll position is saved first, because refreshList restores it once the
			// expanded list arrives.
			case R.id.refresh:
				//  Expand playlist automatically and save
				savePosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio339986_activity_title);
				break;
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				String listening = "";
				// The share text prefers the service's now-playing text, unless it is empty or the
				// no_track string. For example, title "X" on a remote item with URI "u" gives the
				// listening_to text for "X", then a space and "u".
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						listening = getString(R.string.listening_to, currentTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (listening.length() > 0) {
							listening += " ";
						}
						listening += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the activity list's current item is used, but only
					// when the list has a current index.
					AudioItem item = playlist.getCurrentItem();
					listening = buildTrackLabel(item);
				}
				// Any empty result falls back to "listening to" the app name, so a share always
				// has text.
				if (listening.length() == 0) {
					listening = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the list position even if the activity is never stopped.
		savePosition();
		// Pairs with onRetainCustomNonConfigurationInstance, which sets the flag during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Closing by OK or by cancel clears the flag, so the dialog is not
							// brought back after recreation.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds and prepares a new one; this happens only while a task is
				// running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional section (artist, album, year, stream status and description) has a
				// heading, a divider line and a text view that are shown together only when its
				// string is non-empty.
				if (trackInfoShowing && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String titleStr;
						// A missing or empty title falls back to the "no title" string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleStr = trackInfoTitle;
						}
						else
						{
							titleStr = getString(R.string.track_has_no_title);

						}
						textView.setText(titleStr);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							{heading.setVisibility(View.VISIBLE);}
						if (line != null)
							{line.setVisibility(View.VISIBLE);}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							{heading.setVisibility(View.GONE);}
						if (line != null)
							{line.setVisibility(View.GONE);}
						if (textView != null)
							{textView.setVisibility(View.GONE);}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							{heading.setVisibility(View.VISIBLE);}
						if (line != null)
							{line.setVisibility(View.VISIBLE);}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							{heading.setVisibility(View.GONE);}
						if (line != null)
							{line.setVisibility(View.GONE);}
						if (textView != null)
							{textView.setVisibility(View.GONE);}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							{heading.setVisibility(View.VISIBLE);}
						if (line != null)
							{line.setVisibility(View.VISIBLE);}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							{heading.setVisibility(View.GONE);}
						if (line != null)
							{line.setVisibility(View.GONE);}
						if (textView != null)
							{textView.setVisibility(View.GONE);}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							{heading.setVisibility(View.VISIBLE);}
						if (line != null)
							{line.setVisibility(View.VISIBLE);}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							{heading.setVisibility(View.GONE);}
						if (line != null)
							{line.setVisibility(View.GONE);}
						if (textView != null)
							{textView.setVisibility(View.GONE);}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							{heading.setVisibility(View.VISIBLE);}
						if (line != null)
							{line.setVisibility(View.VISIBLE);}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Only the description section restores the saved scroll offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that the scroll happens after the current layout pass,
								// once the text is in place.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							{heading.setVisibility(View.GONE);}
						if (line != null)
							{line.setVisibility(View.GONE);}
						if (textView != null)
							{textView.setVisibility(View.GONE);}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Each time the progress dialog is shown, preparing it starts the fetch that
				// matches the item type.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream with a new URL gets a StreamInfoTask; a URL equal to
						// lastSourceUrl goes straight to showTrackInfo with an empty result.
						if (isNewSource(item.uri))
						{
							pendingTrackInfoItem = item;
							Audio339986DownloadListener callback = new Audio339986DownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						// For regular files, the same pending fields are set, and the listener
						// reports back with the item so the result can be matched to it.
						pendingTrackInfoItem = item;
						Audio339986TrackInfoListener callback = new Audio339986TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingInfoTask = task;
							try
							{
								// Asset paths are prefixed with the playlist folder when there is
								// one; for example, folder "audio" and URI "t.mp3" open
								// "audio/t.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								String path = item.uri;
								boolean hasFolder = folder != null && !"".equals(folder);
								if (hasFolder) {
									path = folder + "/" + item.uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending fields are cleared
								// and the info is shown through a posted runnable, without a task.
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio339986ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Items that are neither live nor assets are read by FileInfoTask from
							// their URI.
							FileInfoTask task = new FileInfoTask(callback);
							pendingInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Without a pending item, for example when the dialog is shown again after its
					// item was cleared, an error runnable is posted.
					if (handler != null)
					{
						handler.post(new Audio339986TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types that setSoundWithPermission used; a grant runs
		// setItemAsSound with the stored track index and sound type 1, 2 or 4.
		switch (requestCode)
		{
			// An empty grant array, as after an interrupted prompt, is treated as a denial.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending values are cleared for every request code, whether granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload on restart; ads resume on the same path.
		if (playlistExpandable) {
			AdManager.resume();

			// A list last expanded is expanded again, one last saved is reloaded with a 24-hour
			// cache age, and any other status leaves the list as it is.
			PlaylistStatus status = Audio339986_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long cacheFreshness = 24 * 3600 * 1000;     //  24 hours in milliseconds
				loadPlaylist(cacheFreshness);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// The item is parcelled only while a fetch is pending; onCreate treats its presence as
		// pending track info.
		if (pendingTrackInfoItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastSourceUrl);
		savedState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read live from the dialog's ScrollView, and only while the dialog
		// is showing.
		if (trackInfoShowing && trackInfoView != null)
		{
			View focusView = trackInfoView.findViewById(R.id.scrollview);
			if (focusView != null)
			{
				trackInfoScrollY = focusView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match the ones onCreate reads back.
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		//  Save initial status and whether playlist can be refreshed
		savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound with the START action at most once until onStop clears the
		// flags; playTrack may have requested the binding already.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too, so that the row cache actions reach it directly.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not bound yet, this leaves the seek bar disabled, and
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only when the manager is neither saving nor expanding, so a running
		// job is not interrupted by a second request.
		if (playlistExpandable) {
			boolean busy = Audio339986_PlaylistManager.isSavingOrExpanding(this);
			if (!busy) {
				savePlaylistFile();
			}
		}
		// The sync task holds the activity, so it is cancelled before the services it reads are
		// released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a binding that was requested but has not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Leaves the time label visible while the activity is stopped.
		stopBlinking();
		// The cache service is unbound without a check, matching the bind that onStart always
		// makes.
		unbindService(cacheServiceConnection);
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

		//  Remove stale view references
		titleView = null;
		// Dropping seekBar also ends the progressUpdater chain at its next tick.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null)
			{
				final int option = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mode = submenu.findItem(option);
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				// ONE_TRACK and ALL_TRACKS pick their own entries, and any other mode checks
				// "off".
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem = repeatSubmenu.findItem(modeId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Connects the activity to the bound audio service and reconciles their playlists on each
	 * connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is taken from the binder's serviceReference.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			// The bound flag is set before the UI refresh, which depends on the service.
			serviceBound = true;

			refreshPlaybackUi();
			// A service paused on this list makes the time label blink at once, as the Paused
			// broadcast would.
			boolean isPaused = isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused;
			if (isPaused) {
				startBlinking();
			}
			// Reconciliation needs both lists, and the service may already be playing tracks from
			// elsewhere.
			if (playlist != null && audioService != null)
			{
				//  Service might get started with tracks unrelated to activity playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks receives the activity list, without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// With the same tracks, the activity adopts the service's list object and
					// hands it to the adapter, so both sides share one current index and state. A
					// service playing other tracks is left alone.
					if (playlist.isSameAs(servicePlaylist))
					{
						//  Use the service's copy of the matching playlist
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh deferred by refreshList starts track 0 now that the service is bound.
				if (pendingPlaylistRefresh)
				{
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// The icons follow the stored modes, which may differ from the service's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connects the activity to the bound cache service and starts a sync with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Queues the load of this activity's cache data file.
			cacheService.queueLoad("Audio339986_cache.dat");
			// A sync starts only when none is running; a later playlist broadcast cancels it and
			// starts a new one.
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio339986.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Reconciles cache entries with the playlist on a background thread. activity must be set
	 * before execute, because its fields are read through it once. A saved entry is unmarked when
	 * keepCache is off or its file no longer exists. A QUEUED entry is downloaded when
	 * autoDownload is on and the item is downloadable and not live. A PLAYING or STREAMING entry
	 * that is not the service's current track becomes STOPPED. The current track gets PLAYING,
	 * STREAMING or PAUSED from the service. Without a service, only the saved flags are checked.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground reads the activity's fields through
		 * it.
		 */
		Audio339986 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Becomes the result and tells onPostExecute whether the list needs repainting.
			boolean updated = false;
			// Each reference is read once, on the background thread, so the loop uses the objects
			// present at that moment.
			AudioCacheService cacheService = activity.cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			// Without a playlist or a cache service, the task reports no change.
			if (playlist != null && cacheService != null)
			{
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					// The service's current item counts only when the service plays this list;
					// otherwise every item is compared with AudioItem.empty().
					boolean current = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = current ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every item, so a cancel from onStop or a playlist broadcast
						// stops the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String mediaUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasItem(mediaUrl))
							{
								CacheItem mediaItem = cacheService.getItem(mediaUrl);
								// A saved entry loses its saved mark when caching is off, when its
								// URL is empty, or when its file no longer exists.
								if (mediaItem.saved) {
									boolean useCache = keepCache &&
													   cacheService != null &&
													   mediaUrl != null &&
													   mediaUrl.length() > 0 &&
													   new File(cacheService.getItemPath(mediaUrl)).exists();
									if (!useCache) {
										cacheService.setItemSaved(mediaUrl, false);
										updated = true;
									}
								}
								CacheItem.CacheState cacheState = mediaItem.state;
								// With auto-download on, a QUEUED entry for a downloadable,
								// non-live item starts downloading without autoplay.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									boolean enableCache = item.isDownloadable() && !item.type.isLiveStream();
									if (enableCache)
									{
										cacheService.downloadFile(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										   || cacheState == CacheItem.CacheState.STREAMING) {
									//  If media is not playing (according to audio service)
									boolean usePlayer = current && isCurrent;
									// A PLAYING or STREAMING entry that is not the service's
									// current track becomes STOPPED.
									if (!usePlayer) {
										cacheService.setItemState(mediaUrl,
																		   CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service, whether or not it has a cache entry; a stopped service
							// leaves its state unchanged.
							if (current && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemState(mediaUrl,
																		   CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemState(mediaUrl,
																		   CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemState(mediaUrl,
																	   CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the saved marks are checked.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String mediaUrl = item.uri;
							boolean hasItem = cacheService.hasItem(mediaUrl);
							if (hasItem)
							{
								CacheItem mediaItem = cacheService.getItem(mediaUrl);
								if (mediaItem.saved)
								{
									boolean useCache = keepCache &&
													   cacheService != null &&
													   mediaUrl != null &&
													   mediaUrl.length() > 0 &&
													   new File(cacheService.getItemPath(mediaUrl)).exists();
									if (!useCache)
									{
										cacheService.setItemSaved(mediaUrl, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Boxes the flag for the raw AsyncTask result type.
			return new Boolean(updated);
		}

		/**
		 * Runs on the main thread once the loop finishes.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Each tick alternates the time label between visible and invisible. stopBlinking stops the
	 * timer and shows the label, but leaves the blinkVisible phase as it is.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into activity state: a loaded or expanded list, a
	 * fallback from load to expand, and stopping the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is compared as a full string, so an unknown action falls through with no
			// effect.
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//  Hand the loaded playlist to the service only if it has none or the same tracks
				boolean sameTracks = audioService != null &&
									 (audioService.getPlaylist() == null ||
									  audioService.getPlaylist().isSameAs(playlist));

				// sameTracks is computed above, before playlist is replaced, so it compares the
				// service against the previous activity list. The stored modes are read before the
				// list changes.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio339986_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The stored shuffle and repeat modes replace the modes the loaded file
					// carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					// The order matters here: the service list is synced first, then the list view
					// is refreshed, then the cache is synced against the new list.
					syncServicePlaylist(playlist);
					refreshList();
					// The list can arrive after the cache connection.
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339986.this;
						cacheSyncTask.execute();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back through the manager.
					savePlaylistFile();

					// When the service had no list or the previous tracks, it receives the new
					// list once more after the sync.
					if (sameTracks) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					// The UI is refreshed last, so that it reflects the list the service now
					// holds; a service paused on this list makes the time label blink.
					refreshPlaybackUi();

					if (audioService != null && isPlaylistActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//  Expand playlist if it wasn't loaded
				expandPlaylist();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//  Replace activity playlist with expanded playlist
				//  and update related data, like shuffle and repeat
				boolean sameTracks = audioService != null &&
									 (audioService.getPlaylist() == null ||
									  audioService.getPlaylist().isSameAs(playlist));
				// Same steps as for a loaded list, except that the list is not saved here (the
				// expand request asked the manager to save) and the spinner stops even when no
				// list arrives.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio339986_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339986.this;
						cacheSyncTask.execute();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameTracks)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.ERROR".equals(action)) {
				//  Unable to save, load, or expand list
				String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				// The status travels by enum name, and valueOf throws for a name that is not a
				// PlaylistStatus.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expansion changes the UI, by stopping the spinner; save
						// and load errors are ignored.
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

	/**
	 * Receives the outcome of SetRingtoneService; neither the success nor the error action changes
	 * the activity.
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Applies the service's playback broadcasts to the controls, but only while this
			// activity's list is the one playing; all others are ignored.
			String action = intent.getAction();
			// Checked on each broadcast, because the service may switch to another list at any
			// time.
			boolean activePlayback = isPlaylistActive();
			if (activePlayback)     //  Implies service is !null
			{
				boolean isActionChanged = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action);
				if (isActionChanged)
				{
					String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
					intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					// The state arrives by enum name; valueOf throws for a missing or unknown
					// name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					switch (playbackState)
					{
						// Preparing shows the pause button at once, ends any blinking and resets
						// the progress, so the previous track's time is not shown.
						case Preparing:
							if (audioService != null)
							{
								String info = audioService.getNowPlayingText();
								setNowPlayingText(info);
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Stopped shows the play button and resets progress. The title is cleared
						// unless it already reads no_track, so a stop with nothing playing keeps
						// that text.
						case Stopped:
							resetProgress();

							updatePlayPauseButtons(false);
							stopBlinking();

							//  Don't change title from "no track" if nothing was playing
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								String info = "";
								setNowPlayingText(info);
							}
							break;

						// Playing does a full refresh, which also restarts the one-second progress
						// updates.
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused shows the play button and blinks the time label until the next
						// state change.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							//  Do nothing
							break;
					}
					// Every state change repaints the list, so the rows can show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position arrives in the same units as the seek bar's max, which
						// refreshPlaybackUi took from the service duration.
						int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String currentText = TimeFormatter.format(position);
						setCurrentTimeText(currentText);
					}
				} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A missing or empty text shows no_track.
					String info = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
					if (info != null && info.length() != 0) {
						// Non-empty text is blanked when the service has stopped and the title is
						// not no_track, so a late text broadcast does not bring back a title that
						// the stop already cleared.
						boolean overrideStopped = audioService != null &&
												  audioService.getState() == AudioService.PlaybackState.Stopped &&
												  statusText != null &&
												  !statusText.equals(getString(R.string.no_track));
						if (overrideStopped) {
							info = "";
						}
					} else {
						info = getString(R.string.no_track);
					}
					setNowPlayingText(info);
				} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
					// An error message, when present, replaces the title.
					String info = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
					if (info != null) {
						setNowPlayingText(info);
					}
				}
			}
		}
	}
}
