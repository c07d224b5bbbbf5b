/*
 * Drives a playlist screen: a RecyclerView of tracks above play, pause, previous, next, shuffle
 * and repeat controls and a seek bar. A bound AudioService does the playing and a bound
 * AudioCacheService tracks downloads and cached files. The playlist comes either straight from
 * four resource arrays or from Audio340088_PlaylistManager, which is asked by intent to load,
 * expand or save. The manager answers with broadcasts that PlaylistManagerReceiver turns into a
 * new currentPlaylist, a service sync, a list redraw and a CacheSyncTask run. onStart binds both
 * services and registers three receivers and onStop undoes them, so service references and cached
 * views are dependable only between those calls. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the shown and the playing playlist, while track details and
 * setting a system sound each run through a chain of dialogs and callbacks tied together by shared
 * fields.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener and the adapter's context-menu and item-click listener,
 * which is why refreshPlaylistView passes this three times to the PlaylistAdapter constructor.
 */
public class Audio340088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GET_TRACK_INFO_DIALOG is the
	 * progress dialog whose preparation starts the info task, and TRACK_INFO_DIALOG shows the
	 * result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Context menu group ids. The group decides the action in onContextItemSelected, while the
	 * item id carries the row position, so two entries for the same row differ only in group.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_ALBUM_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_MENU_GROUP = 18;
	private static final int DELETE_CACHED_MENU_GROUP = 19;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Used three ways: as pendingType, as the requestCode handed to requestPermissions, and as the
	 * switch key in onRequestPermissionsResult, so the three values must stay distinct.
	 */
	private static final int SET_AS_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_AS_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_AS_ALARM_PERMISSION_REQUEST = 3;

	private static final String AUDIO_TYPE = "Audio";

	/**
	 * Handed to cacheService.queueLoad when the cache service connects.
	 */
	private static final String CACHE_FILE = "Audio340088_cache.dat";
	/**
	 * Sent as the FILENAME extra on every load, expand and save intent to the playlist manager, so
	 * all three work on the same stored file.
	 */
	private static final String PLAYLIST_FILE = "Audio340088_playlist.json";

	private static final String AUDIO_PATH = "Audio340088/";
	/**
	 * Used as the expander id, both when expanding through the manager and when building the list
	 * straight from resources.
	 */
	private static final String PLAYLIST_PATH = AUDIO_PATH + "playlist_817945_548182_340088";
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	/**
	 * Fills the long-press menu for one row. Each entry uses the row position as its item id,
	 * which onContextItemSelected reads back. An invalid index adds nothing at all. A null track
	 * gets the generic header and no track-info entry. The ringtone entry also needs a phone
	 * radio, judged by hasPhoneService.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem track = currentPlaylist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The class names come from a string-array resource rather than from code.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return AUDIO_TYPE;
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340088_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Decided by the shared static adPolicy, not by per-instance state.
		return Audio340088.adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		// The base refresh runs first, then the banner is loaded into this layout's own ad
		// container.
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private int controlsBackgroundColor;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; until the first
	 * connection it is null, so every use checks it or goes through isPlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared together with cacheService by cacheConnection and onStop.
	 */
	private boolean cacheBound;
	/**
	 * Null before the cache connection and after onStop; download, cancel and delete actions fall
	 * back to intents when it is null.
	 */
	private AudioCacheService cacheService;
	private PlaylistLoader playlistLoader;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is tracked; a new one cancels the previous, and onStop cancels it.
	 */
	private Audio340088.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These track fields feed the track-info dialog. setTrackInfo fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides any section whose field
	 * is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched. It is non-null only while the progress dialog is up,
	 * and its presence in the saved bundle tells onCreate a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when it reports back.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile since it can be read from a thread other than the one that restores it; isNewBadUrl
	 * compares stream uris against it.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the playlist resources need the playlist manager to expand them; it gates the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 and then clears it.
	 */
	private boolean needsRefresh;
	/**
	 * Set when the activity hands over its non-configuration instance and cleared on every pause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu is not built yet or the refresh entry was
	 * removed; startRefreshProgress puts a spinner on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a spinner was asked for before refreshItem existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen; it survives recreation so the dialog
	 * content can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. It may be replaced by the service's own playlist object in
	 * onServiceConnected, after which both sides share one instance.
	 */
	private Playlist currentPlaylist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached views looked up on first use. trackTitleView is set to null in playTrack and onStop
	 * so the next updateSeekBar rereads the now-playing text.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme id has not been read yet; onCreate fills it.
	 */
	int themeId = -1;
	/**
	 * Pending sound request, with -1 meaning none. It bridges the asynchronous permission and
	 * settings callbacks, which read it instead of their own arguments.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private String statusText;
	/**
	 * serviceBound turns true on connection. serviceBindRequested turns true as soon as
	 * bindService is called, so a second bind is not issued before the connection arrives, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flipped by the blink runnable each tick to alternate the current-time view between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
	 * straight to playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getString(R.string.Audio340088_activity_title);
		}
	}

	/**
	 * Lowercases the type and adds a suffix: "Audio" becomes "audio_event".
	 */
	private static String getEventName()
	{
		return AUDIO_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds share text from a track. The title is followed by album, artist and details in
	 * parentheses, comma-separated and skipping empty ones. Example: title "T", album "A", details
	 * "D" and no artist give "T (A, D)". A video also gets its uri after a space. Without a title,
	 * the uri is used alone. An empty text is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String trackTitle = "";

		if (track != null)
		{
			String cd = track.title;

			if (cd != null && cd.length() > 0)
			{
				trackTitle = cd;

				String album = track.album;
				String artist = track.artist;
				String shoutcast = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (hasAlbum || hasArtist || hasShoutcast)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasArtist)
						{
							trackTitle += ", " + artist;
						}
						if (hasShoutcast)
						{
							trackTitle += ", " + shoutcast;
						}
					}
					else if (hasArtist)
					{
						trackTitle += artist;
						if (hasShoutcast)
						{
							trackTitle += ", " + shoutcast;
						}
					}
					else if (hasShoutcast)
					{
						trackTitle += shoutcast;
					}
					trackTitle += ")";
				}

				boolean video = track.isRemote();
				if (video)
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
			}
			else
			{
				String filename = track.uri;
				if (filename != null && filename.length() > 0)
				{
					trackTitle = track.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * SHUFFLE only retints the current drawable with accentColor, while SEQUENTIAL also resets the
	 * drawable to the plain shuffle icon and tints it with secondaryColor. A layout without the
	 * indicator is left alone.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon == null)
		{
			return;
		}

		switch (shuffleMode)
		{
		case SHUFFLE:
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
		default:
			shuffleIcon.setImageDrawable(
				getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies the mode to the shown list and the service's list, then updates the icon, stores the
	 * mode under PLAYLIST_MODE and shows the toast if one is given; the options menu passes null
	 * to skip it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist playingPlaylist = null;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
		}
		// The service list is reshuffled only when no list is shown or its order differs from the
		// shown one. When both are the same object, the shuffle above already reordered it, and
		// hasSameOrder keeps it from being shuffled twice.
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (currentPlaylist == null || !playingPlaylist.hasSameOrder(currentPlaylist)))
			{
				playingPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Picks the drawable per mode: ALL_TRACKS and OFF use the repeat icon and ONE_TRACK the
	 * repeat-one icon. Active modes are tinted with accentColor and OFF with secondaryColor; in
	 * ALL_TRACKS the last setColorFilter call decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon == null)
		{
			return;
		}

		switch (repeatMode)
		{
		case ALL_TRACKS:
			repeatIcon.setImageDrawable(
				getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatIcon.setImageDrawable(
				getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
		default:
			repeatIcon.setImageDrawable(
				getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setter rather than through its
	 * playlist. The mode is also stored under REPEAT_MODE, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by its which argument, while
	 * back or outside taps go to the separate cancel listener; callers clear their pending state
	 * in both the negative and cancel paths.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		alertBuilder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog confirmDialog = alertBuilder.create();
		confirmDialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The playing flag counts only when the service is playing this screen's playlist, so
		// another list playing in the service still shows the play button here.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible: pause while playing, play otherwise.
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

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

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

	private boolean isNewBadUrl(String url)
	{
		// null gives false. A live stream whose uri equals lastFailedUrl skips the network query and
		// gets empty stream info.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and a file at the path the service
	 * maps that uri to.
	 */
	private boolean hasCachedFile(String uri)
	{
		return cacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Empty or null text shows nothing; the single Toast is created on first use.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Artist, album and year are always blanked here, so onPrepareDialog hides those sections; the
	 * description is copied from the item and may be null.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult streamInfo)
	{
		String shoutcastText;

		// DownloadResult.empty() is compared by identity. Example: item title "Radio" with song "Song"
		// gives "Radio", two line separators, then "Song". online 0 reads as offline, any
		// other value as online.
		if (streamInfo != null && streamInfo != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackTitle = streamInfo.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
				: item.title;
			shoutcastText = new StringBuilder()
				.append(getString(streamInfo.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
				.toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called when an info task finishes. The task and item fields are cleared at once so a save in
	 * between does not record a fetch in progress. The dialog switch is posted to the handler so
	 * it runs on the UI thread.
	 */
	void onTrackInfoLoaded(final AudioItem item, final DownloadResult streamInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog rather than dismiss, so the next showDialog of the progress
					// dialog builds a fresh one and runs onPrepareDialog again, which starts a new
					// task.
					removeDialog(GET_TRACK_INFO_DIALOG);
					setTrackInfo(item, streamInfo);
					// A new result always opens at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the request before asking, because the grant arrives later in
	 * onRequestPermissionsResult, which reads pendingItemIndex rather than this call's arguments.
	 */
	private void requestWriteStoragePermission(int type, int menuIndex)
	{
		pendingType = type;
		pendingItemIndex = menuIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the confirm dialog comes first and only its
			// OK button issues the real request, using pendingType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio340088.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission already held: act at once and clear the pending request; an unknown type
			// only clears it.
			switch (type)
			{
			case SET_AS_RINGTONE_PERMISSION_REQUEST:
				setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_AS_NOTIFICATION_PERMISSION_REQUEST:
				setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_AS_ALARM_PERMISSION_REQUEST:
				setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Shows a confirm dialog whose OK opens the system screen for changing system settings for
	 * this app. The answer arrives in onActivityResult under WRITE_SETTINGS_REQUEST, which then
	 * goes on to the storage permission with the stored pendingType and pendingItemIndex.
	 */
	private void requestWriteSettingsPermission(int type, int menuIndex)
	{
		pendingType = type;
		pendingItemIndex = menuIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The view is looked up once and cached; a layout without it makes this a no-op.
	 */
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Null views are skipped, so layouts missing some controls still work.
	 */
	private void applyThemeColorFilters(ImageView view, int color)
	{
		if (view != null)
		{
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A color of -1 means derive the accent from the toolbar theme's text color. If the theme
	 * attribute resolves to 0, accentColor keeps its earlier value. Example: -1 with no toolbar
	 * theme leaves both colors at their current values.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = color;
		}

		// secondaryColor starts equal to the accent and is replaced by the theme's secondary text
		// color only when a toolbar theme exists.
		secondaryColor = accentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		// Main controls, title and times take the accent, while the shuffle and repeat indicators
		// take the secondary color until updateShuffleIcon or updateRepeatIcon retint them for an
		// active mode.
		applyThemeColorFilters((ImageView) findViewById(R.id.play), accentColor);
		applyThemeColorFilters((ImageView) findViewById(R.id.pause), accentColor);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		applyThemeColorFilters((ImageView) findViewById(R.id.prev), accentColor);
		applyThemeColorFilters((ImageView) findViewById(R.id.next), accentColor);
		applyThemeColorFilters((ImageView) findViewById(R.id.indicator_shuffle), secondaryColor);
		applyThemeColorFilters((ImageView) findViewById(R.id.indicator_repeat), secondaryColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int color)
	{
		// -1 leaves the controls background unchanged; the foreground color is passed on even
		// then.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(color);
	}

	/**
	 * Runs after both permission steps. Every failure path shows a long toast: no external
	 * storage, no playlist, no item at the index, a live stream, or a ringtone request without a
	 * phone radio. Success only starts SetRingtoneService with the item, folder and type, and its
	 * outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int menuIndex, int type)
	{
		String toastText;
		int length = Toast.LENGTH_LONG;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(menuIndex))
				{
					item = currentPlaylist.getItem(menuIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastText, length).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, length).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
						intent.putExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(intent);
					}
				}
				else
				{
					toastText = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, toastText, length).show();
				}
			}
			else
			{
				toastText = getString(R.string.error_no_playlist);
				Toast.makeText(this, toastText, length).show();
			}
		}
		else
		{
			toastText = getString(
				R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast.makeText(this, toastText, length).show();
		}
	}

	/**
	 * Cached lookup like setTotalTimeText; progressUpdater and the seek listener call it about
	 * once a second while playing.
	 */
	private void setCurrentTimeText(String currentTime)
	{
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
	 * Requires recyclerView to be set, as onCreate does. The selection moves first, then the
	 * adapter's item at the position is needed; without an adapter or service, only the selection
	 * moves. Play goes out as an intent carrying the track index, and the same intent is used to
	 * bind when not bound yet.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null)
		{
			track = (AudioItem) adapter.getItem(position);
		}
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

				playIntent.putExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
					position);
				startService(playIntent);
				// Forces updateSeekBar to reread the service's now-playing text for the new track.
				trackTitleView = null;
				// Not bound yet: onServiceConnected will refresh the seek bar once the binding
				// completes. Already bound: it is refreshed now.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(
						playIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * statusText keeps the last title for onSaveInstanceState and for the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED checks against the no_track string.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Hands the manager a bare playlist carrying the id, current modes and owner class through its
	 * static setter, since the intent only carries resource ids and flags. The manager expands it
	 * from the four arrays, saves it, and answers with PLAYLIST_EXPANDED or ERROR, where the
	 * spinner started here is stopped.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio340088_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio340088_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio340088_track_files);
		expandIntent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio340088_track_titles);
		expandIntent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio340088_track_descriptions);
		expandIntent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio340088_track_types);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and swaps its playlist afterwards, then scrolls to the
	 * listIndex stored by savePlaybackState, defaulting to 0.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					currentPlaylist,
					R.layout.audio_list_row_audio340088));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// With needsRefresh set, track 0 starts when the service is stopped, or when it is paused
		// on a different playlist. Example: service paused on this same list means no restart. The
		// flag is cleared either way once a playlist and service exist.
		if (needsRefresh && currentPlaylist != null && audioService != null)
		{
			boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
			needsRefresh = false;
		}
	}

	/**
	 * Preferences win; the default OFF name makes the result non-null whenever preferences exist,
	 * so the playlist and service fallbacks apply only when getSharedPreferences returns null.
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
			{
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the list position and player state to the activity's preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is completely visible, is stored as 0 so
			// refreshPlaylistView scrolls to the top.
			int currentFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentFirst == RecyclerView.NO_POSITION)
			{
				currentFirst = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentFirst);
					// Playback state and current index are written only when a playlist exists;
					// listIndex is written regardless.
					if (currentPlaylist != null)
					{
						editor.putString(
							"playerState",
							currentPlaylist.playbackState.name());
						editor.putInt(
							"currentTrack",
							currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise true only when the shown playlist isSameAs the
	 * service's. Receivers and buttons use this to ignore playback of other lists.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playingPlaylist = false;

		if (audioService != null && currentPlaylist != null)
		{
			playingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
		}

		return playingPlaylist;
	}

	/**
	 * Before API 23 the check is skipped and writing is assumed allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Assume phone service when no TelephonyManager is available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: with the right now granted and a request pending,
		// go on to the storage step with the stored values; otherwise drop the request.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingItemIndex != -1)
				{
					requestWriteStoragePermission(pendingType, pendingItemIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}

		// Called for every request code, after this activity's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Play hands the shown list to the service and asks it to play the list's current
			// index, or 0 without a list. With no bound service the tap does nothing.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.trackIndex = 0;

					Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

					startIntent.putExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

					startIntent.putExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
						0);
					startService(startIntent);
					getEventName();
					getString(R.string.Audio340088_activity_title);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(
						pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(
						stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingPlaylist being true implies audioService is non-null, so it can be used
				// here unchecked. Otherwise only the selection inside currentPlaylist moves back
				// and the rows are redrawn; nothing plays.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
					startService(
						prevIntent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			}
			else if (viewId == R.id.next)
			{
				// Same split as previous: the service advances when it plays this list, otherwise
				// the selection advances with MANUAL as the reason.
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(
						nextIntent);
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two modes based on the stored value, not on the icon.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
		// base class.
		int position = item.getItemId();
		if (position != -1)
		{
			int menuId = item.getGroupId();

			switch (menuId)
			{
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// lookup.
			case TRACK_INFO_MENU_GROUP:
				if (currentPlaylist != null)
				{
					AudioItem currentTrack = currentPlaylist.getItem(position);
					if (currentTrack != null)
					{
						currentTrack.type.isLiveStream();
						trackInfoItem = currentTrack;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled)
				{
					// When write-settings access is already held, only the storage permission
					// remains; otherwise the settings screen comes first and leads back here
					// through onActivityResult.
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_AS_RINGTONE_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_RINGTONE_PERMISSION_REQUEST, position);
					}
					return true;
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_AS_NOTIFICATION_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_PERMISSION_REQUEST, position);
					}
					return true;
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_AS_ALARM_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_ALARM_PERMISSION_REQUEST, position);
					}
					return true;
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					String toastText;
					String trackTitle;

					if (currentPlaylist != null)
					{
						AudioItem track = currentPlaylist.getItem(position);

						if (track != null)
						{
							// An item with no title and no uri gives empty text, which is replaced
							// by "listening to" plus the app name.
							trackTitle = buildNowPlayingText(track);
							if (trackTitle.length() == 0)
							{
								trackTitle = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}
						}
						else
						{
							toastText = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
							trackTitle = null;
						}

						if (trackTitle != null)
						{
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
					}
					else
					{
						toastText = getString(R.string.error_no_playlist);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(position);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// A bound cache service downloads directly; otherwise an intent starts the
						// service with the uri and the autoplay flag, here true so the file plays
						// once downloaded.
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri, false, true);
						}
						else
						{
							Context context = getApplicationContext();
							Intent cacheIntent = new Intent(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
								null,
								context,
								AudioCacheService.class);
							cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getString(R.string.Audio340088_activity_title);
					}
				}
				break;
			case DOWNLOAD_MENU_GROUP:
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(position);

					// Same checks as download-and-play, but with autoplay false on both paths.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri, false, false);
						}
						else
						{
							Context context = getApplicationContext();
							Intent cacheIntent = new Intent(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
								null,
								context,
								AudioCacheService.class);
							cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_GROUP:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (currentPlaylist != null && cacheService != null)
				{
					AudioItem track = currentPlaylist.getItem(position);

					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case PLAY_MENU_GROUP:
			case PLAY_ALBUM_MENU_GROUP:
				playTrack(position);
				getEventName();
				getString(R.string.Audio340088_activity_title);
				return true;
			case PAUSE_MENU_GROUP:
				// Pause acts only on the track that is current in the list the service is playing;
				// any other row falls through and is still reported as handled.
				if (audioService != null && currentPlaylist != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

					if (isCurrentPlaylist)
					{
						boolean isCurrentTrack = currentPlaylist.isCurrentIndex(position);

						if (isCurrentTrack)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
							startService(
								pauseIntent);
							return true;
						}
					}
				}
				break;
			case STOP_MENU_GROUP:
				if (audioService != null && currentPlaylist != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

					if (isCurrentPlaylist)
					{
						boolean isCurrentTrack = currentPlaylist.isCurrentIndex(position);

						if (isCurrentTrack)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
							startService(
								stopIntent);
							return true;
						}
					}
				}
				break;
			case RESET_MENU_GROUP:
				if (audioService != null && currentPlaylist != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					boolean changed = false;

					// For the current track of the playing list, the service seeks to 0 and the
					// saved progress is reset. For other rows only the saved progress is reset,
					// and only when the cache service is bound.
					if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				break;
			case DELETE_CACHED_MENU_GROUP:
				// Deletes the cached copy, through the bound service or, without one, through a
				// DELETE intent carrying the uri.
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(position);

					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Context context = getApplicationContext();
							Intent cacheIntent = new Intent(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
								null,
								context,
								AudioCacheService.class);
							cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Groups that break out, including those whose checks failed, end here and report the
			// click as handled; only unknown groups reach the base class.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio340088_activity_title);

		// The control bar is a ViewStub swapped for the music_controls layout before any control
		// lookup, because the buttons below exist only after inflation. NO_ID as inflated id lets
		// the inflated root keep the id from its layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// A layout without the recycler would throw here; later code such as playTrack relies on
		// recyclerView being set.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read once per instance; -1 marks it unread.
		if (themeId == -1)
		{
			themeId = ThemeColors.getThemeId(this);
		}
		boolean gettingTrackInfo = false;

		// Restores dialog, title and menu state after recreation; the restored statusText is shown
		// at once so the title does not flash empty.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;

		// The manager is idle, so this activity starts the loading itself.
		if (!Audio340088_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio340088_track_types,
				R.array.Audio340088_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Asks the manager for the stored list with a max age of 86400000 ms, which is 24
				// hours. While a track-info dialog is shown or being fetched, 0 is passed instead.
				// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Load track listing directly from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_PATH;
				Playlist.PlaylistExpander loaded = expander.fromResources(
					this,
					R.array.Audio340088_track_files,
					R.array.Audio340088_track_titles,
					R.array.Audio340088_track_descriptions,
					R.array.Audio340088_track_types);
				// The resource-built list gets the stored modes and the owner class, then is shown
				// at once without any manager broadcast.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				currentPlaylist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already busy, so its coming broadcast will deliver the list.
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// flag stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio340088_track_types,
					R.array.Audio340088_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio340088_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the rotation is kept from the display lookup.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// Cancelling the progress dialog cancels the running task and removes the dialog, so a
		// later request builds a new one and onPrepareDialog starts a new task.
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
			return dialog;
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills its text
			// and visibility each time the dialog is shown.
			trackInfoView = inflater.inflate(
				R.layout.audio_track_info,
				null);
			android.support.v7.app.AlertDialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// OK and cancel both clear showingTrackInfo so a recreated activity does not
					// bring the dialog back.
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			return trackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareAsAction pins share to the action bar with its own icon; otherwise the entry is
		// removed.
		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only when needRefreshAction is set; a spinner requested before
		// the menu existed starts now that refreshItem is known.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenActionReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding already happened in onStop; here only the info task is cancelled and
		// references are dropped.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch (item.getItemId())
		{
		// Repeat entries need a playlist and report handled only then.
		case R.id.repeat_mode_all:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		// The shuffle entries leave processed false, so the base class's onOptionsItemSelected
		// also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(
					stopIntent);
			}
			processed = true;
			break;
		// Prefers the service's now-playing text, skipping it when it equals the no_track string,
		// and appends the uri for remote items. Without a service track, the shown list's current
		// item is used; with neither, the text names the app.
		case R.id.share:
			String trackTitle = "";

			if (audioService != null && audioService.hasTrack())
			{
				String audioTitle = audioService.getNowPlayingText();

				if (audioTitle != null
					&& audioTitle.length() > 0
					&& !audioTitle.equals(getString(R.string.no_track)))
				{
					trackTitle = getString(R.string.listening_to, audioTitle);
				}
				AudioItem currentAudio = audioService.getCurrentItem();
				if (currentAudio != null)
				{
					boolean video = currentAudio.isRemote();

					if (video)
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += currentAudio.uri;
					}
				}
			}
			else if (currentPlaylist != null)
			{
				if (currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem currentTrack = currentPlaylist.getCurrentItem();
					trackTitle = buildNowPlayingText(currentTrack);
				}
			}
			if (trackTitle.length() == 0)
			{
				trackTitle = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(shareIntent);
			processed = true;
			break;
		// Saves list position and player state before expanding, so refreshPlaylistView can scroll
		// back once PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio340088_activity_title);
			processed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Position and player state are saved on every pause, not only when the list is refreshed.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			// Each section is a heading, divider and text; empty or null values hide all three, so
			// setTrackInfo's blank artist, album and year leave only title, stream details and
			// description.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(
						(trackTitle != null && trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content; before layout the scroll range is still zero.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GET_TRACK_INFO_DIALOG:
			// Live streams are queried with StreamInfoTask unless their uri is lastFailedUrl. Assets
			// are read by AssetInfoTask and other files by FileInfoTask. Each result is posted to
			// the handler, dismisses the progress dialog and shows TRACK_INFO_DIALOG.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				boolean useWeb = audioItem.type.isLiveStream();
				if (useWeb)
				{
					if (isNewBadUrl(audioItem.uri))
					{
						trackInfoItem = audioItem;
						final StreamInfoTask.DownloadListener afterExecute = new Audio340088DownloadListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(afterExecute);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						onTrackInfoLoaded(audioItem, DownloadResult.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;
					final TrackInfoListener fileAfterExecute = new Audio340088TrackInfoListener(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileAfterExecute);
						trackInfoTask = assetInfoTask;
						try
						{
							AssetManager assetManager = getAssets();
							String assetPath = audioItem.uri;
							// A non-empty playlist folder is prefixed to the asset path. Example:
							// folder "f" and uri "a.mp3" open "f/a.mp3".
							String folderPath = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folderPath != null && !"".equals(folderPath))
							{
								assetPath = folderPath + "/" + assetPath;
							}
							AssetFileDescriptor assetFd = assetManager.openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened dismisses the progress dialog and
							// shows only the item's title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio340088ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(fileAfterExecute);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// With no item to look up, an error runnable is posted and no task starts.
				if (handler != null)
				{
					handler.post(new Audio340088TrackInfoErrorRunnable(this));
				}
				return;
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored mode; the other entries are left as they
		// are.
		MenuItem shuffleMenuTitle = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuTitle != null)
		{
			SubMenu submenu = shuffleMenuTitle.getSubMenu();

			if (submenu != null)
			{
				// Get shuffle mode from SharedPreferences or playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(shuffleModeId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuTitle = menu.findItem(R.id.repeat_mode);
		if (repeatMenuTitle != null)
		{
			SubMenu submenu = repeatMenuTitle.getSubMenu();

			if (submenu != null)
			{
				// Get repeat mode from SharedPreferences or playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the repeat-off entry.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem item = submenu.findItem(repeatModeId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Starts the manager with the file name and max age. It answers with PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.LOAD",
			null,
			this,
			Audio340088_PlaylistManager.class);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case SET_AS_RINGTONE_PERMISSION_REQUEST:
			// An empty grantResults array counts as a denial. The index used is the pending one
			// stored before the request, not anything in this callback.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_AS_NOTIFICATION_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_AS_ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The request is cleared after every result, granted or not.
		pendingType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only playlists built by the manager are refreshed on return: an expanded-but-unsaved
		// status expands again and a saved one reloads with a max age of 86400000 ms; any other
		// status leaves the list as is.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio340088_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				boolean loadPlaylist = status == PlaylistStatus.SAVED;
				if (loadPlaylist)
				{
					loadPlaylist(86400000L);
				}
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
		// Marks that the activity is being kept across a configuration change.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save UI state changes to the savedInstanceState. This bundle will be
	 * passed to onCreate if the process is killed and restarted.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a fetch is running, so onCreate can tell a fetch was under way and
		// reload the playlist with a max age of 0.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scroll position of track info.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info so it can be redisplayed.
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once per start cycle, and the bind-requested flag stops a
		// second bind while the first is pending.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
				0);
			bindService(
				intent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop, so a fresh cache sync
		// runs after each connection.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created and registered only when absent; onStop unregisters and clears
		// them, so each start registers exactly one of each.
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

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls from an earlier service reference if one is still held; a fresh
		// connection refreshes them again in onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// For manager-built lists the shown playlist is written to file on each stop, unless the
		// manager is already saving.
		if (playlistExpandable)
		{
			boolean isSavingPlaylist = Audio340088_PlaylistManager.isSaving(this);

			if (!isSavingPlaylist)
			{
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or when a bind is still pending, then resets both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Stops blinking and forces the time visible, since a stop in the middle of a blink could
		// leave it hidden.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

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

		// Dropped so the next start looks the views up again and updateSeekBar rereads the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Puts a spinner on the refresh item when it exists; otherwise progressWhenActionReady makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshProgress()
	{
		boolean updateLater = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			updateLater = false;
		}
		progressWhenActionReady = updateLater;
	}

	/**
	 * Clears the spinner and the deferred-start flag.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up each time. It is enabled only when the service plays this list. Max is
	 * the track duration and a position of -1 shows 0:00. While playing, progressUpdater is
	 * scheduled one second out. Example: a position of 65000 ms shows as
	 * TimeFormatter.format(65000).
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);

					currentPosition = audioService.getDuration();
					currentTime = "0:00";
					if (currentPosition != -1)
					{
						currentTime = TimeFormatter.format(currentPosition);
					}
					setTotalTimeText(currentTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only on this list's playback; the time
							// label follows the thumb in any case.
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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

				// Runs on every enabled refresh so the play and pause buttons match the service
				// state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the bar and label once a second and posts itself again while the service is playing;
	 * once playback stops the chain ends until updateSeekBar starts it again.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				String currentTime = "0:00";
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(currentPosition);
				}
				setCurrentTimeText(currentTime);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The playlist travels through the manager's static setter because the intent carries only the
	 * file name; the manager answers with PLAYLIST_SAVED or an ERROR of ERROR_SAVING.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.SAVE",
			null,
			this,
			Audio340088_PlaylistManager.class);
		saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio340088_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the playing track
	 * selected when the service plays the same set of tracks.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();

			if (playingPlaylist != null)
			{
				Playlist.prepare();
				// Index repair runs only when the service's list does not match the shown one;
				// when it does, the passed list keeps its selection.
				if (!playingPlaylist.matches(currentPlaylist))
				{
					// A different set of tracks means the service keeps its own list and the
					// passed one is not handed over.
					if (!playingPlaylist.isSameAs(playlist))
					{
						return;
					}
					int currentTrackIndex = playingPlaylist.getCurrentIndex();
					// The service's current item is searched in the new list by item, then by uri.
					// Example: the service plays uri "x", which sits at index 5 of the new list,
					// so index 5 becomes current.
					if (currentTrackIndex == -1
						|| !AudioItem.areSame(playingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							currentTrackIndex = playlist.indexOf(nowPlaying);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = playlist.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentTrackIndex))
					{
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right play or
				// pause mark.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reacts to AudioService broadcasts; all of them are ignored while the service is playing a
	 * list other than the one shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Preparing shows the new title, marks the controls as playing, stops any blink
				// and resets progress to 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				// Stopped resets progress, shows play, stops blinking and blanks the title unless
				// it already reads no_track.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
				// Paused starts the blink on the current-time view; Playing and Preparing stop it.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null)
					{
						blinkTimer.start();
					}

					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so the per-track playing mark follows
				// the service.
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
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. While stopped, a title other than
				// no_track is blanked instead of replaced, matching the Stopped case above.
				String nowPlaying = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
					if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				// Errors take the title slot; a broadcast without a message changes nothing.
				String errorText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
	 * Receives playlist load, expand and error broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced, so it compares the service with the
				// previous list. A service without a list counts as matching, and no service at
				// all does not.
				boolean servicePlaylistMatches = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)))
				{
					servicePlaylistMatches = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio340088_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					// The stored modes override whatever modes the loaded file carried.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					// The list can arrive after the cache connection, so it is synced again here.
					if (cacheService != null)
					{
						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio340088.this;
						cacheSyncTask.execute();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Written back at once so the file holds the playlist with the modes just
					// applied.
					savePlaylistToFile();

					// servicePlaylistMatches is false whenever audioService is null, so the
					// service is non-null here.
					if (servicePlaylistMatches)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					// A service already paused on this list restarts the blink, since no state
					// broadcast will arrive for it.
					if (audioService != null && isPlayingPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was stored, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED, without writing the file, since the
				// expand request asked the manager to save; the spinner stops whether or not a
				// playlist arrived.
				boolean servicePlaylistMatches = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)))
				{
					servicePlaylistMatches = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio340088_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					if (cacheService != null)
					{
						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio340088.this;
						cacheSyncTask.execute();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaylistMatches)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING needs handling here, because it is the only failure with a
					// spinner running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread on copies of the activity's fields taken when it starts, so activity
	 * must be set before execute. The loops stop early once cancelled. The Boolean result says
	 * whether any cache entry changed and the rows need redrawing. onStop cancels the running task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio340088 activity;

		@Override
		protected final void onCancelled()
		{
		}

		private boolean fileExists(AudioCacheService cacheService, String uri)
		{
			// Same check as the activity's hasCachedFile, but against the service captured when
			// the task started.
			return uri != null
				&& uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.currentPlaylist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if (playlist != null && cacheService != null)
			{
				// With caching off, keepCached is false and every saved entry is marked unsaved
				// whether or not its file exists.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				int count;
				String uri;
				CacheItem cacheItem;
				CacheItem.CacheState state;
				if (audioService != null)
				{
					// This local boolean shadows the field. When the service plays another list,
					// the empty item matches no row, so no row is treated as current.
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem audioItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							boolean currentTrack = item.isSameAs(audioItem);
							if (cacheService.hasItem(uri))
							{
								cacheItem = cacheService.getItem(uri);
								// Mark entries whose cached file is gone as not downloaded.
								if (cacheItem.saved && !(keepCached && fileExists(cacheService, uri)))
								{
									cacheService.setItemSaved(uri, false);
									changed = true;
								}
								state = cacheItem.state;
								// Queued entries are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.downloadFile(
											item.uri,
											false,
											false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !currentTrack))
								{
									cacheService.setItemState(
										uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's mark comes from the service, STREAMING or PLAYING
							// while playing and PAUSED while paused; a stopped service leaves it
							// as set above.
							if (currentPlaylist && currentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemState(
											uri,
											CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setItemState(
											uri,
											CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemState(
										uri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the saved flags are checked; play marks are left
					// untouched.
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							if (cacheService.hasItem(uri)
								&& cacheService.getItem(uri).saved
								&& !(keepCached && fileExists(cacheService, uri)))
							{
								cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Runs on the UI thread; cancelled tasks and runs with no change leave the list alone.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The {@code ServiceConnection} for binding to {@link AudioService}.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Sync player UI with service status.
			updateSeekBar();

			// A service that is already paused on this playlist starts the blink at once.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A service already holding the same tracks keeps its playlist object, which
					// becomes currentPlaylist and the adapter's list so both sides share one
					// state.
					if (currentPlaylist.isSameAs(servicePlaylist))
					{
						// Use the service's playlist, which holds the playback state.
						currentPlaylist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service has no playlist yet, so set it now.
					audioService.setPlaylist(currentPlaylist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A start requested before the service was bound happens now.
				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Icons are redone last because the shown playlist may have just changed.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache file is queued for loading before the sync starts. A sync already tracked
			// is left running; PLAYLIST_LOADED and PLAYLIST_EXPANDED restart it when a new list
			// arrives.
			cacheService.queueLoad(CACHE_FILE);
			if (cacheSyncTask == null)
			{
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio340088.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when
	 * playback pauses on this list and stopped, with the view forced visible, on play, prepare,
	 * stop and onStop.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
