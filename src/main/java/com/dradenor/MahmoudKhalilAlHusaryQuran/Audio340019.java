/*
 * Runs an Android audio-player screen: a RecyclerView playlist with transport buttons, shuffle and
 * repeat toggles, a seek bar, per-row context actions and a track-info dialog. Playback happens in
 * a bound AudioService, which the activity drives with intents and follows through broadcasts
 * handled by AudioServiceReceiver. The activity's playlist and the service's playlist are compared
 * with isSameAs throughout, and many UI updates only apply while they match. An expandable
 * playlist is loaded, expanded and saved by Audio340019_PlaylistManager, whose results come back
 * as broadcasts to PlaylistManagerReceiver; otherwise onCreate builds it directly from resource
 * arrays. Shuffle and repeat modes persist in a named SharedPreferences file, and CacheSyncTask
 * reconciles per-track download state with a bound AudioCacheService.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the listener for its own control buttons, for the adapter's context menus and
 * for row clicks, so all three routes end in methods of this class. Services are bound in onStart
 * and unbound in onStop, and the broadcast receivers follow the same pairing, so audioCacheService
 * and the receiver fields are only live between those two calls; audioService itself stays set
 * until onDestroy.
 */
public class Audio340019 extends AndromoActivity
                                 implements View.OnClickListener,
                                 			PlaylistAdapter.ContextMenuListener,
                                 			PlaylistAdapter.ItemClickListener
{
	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Audio340019_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	/**
	 * Ads are decided by the static AdPolicy shared by every instance of this activity, queried
	 * with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() { return adHelper.isAllowed(this,"none"); }
	@Override
	public final void refreshAds()
	{
		// The superclass refresh runs first, then a banner is loaded into contentAdLayout, the
		// same container onCreate fills.
		super.refreshAds();
		AdManager.loadBanner(this,((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected final void applyColors(int musicControlsColor,int accentColor)
	{
		// -1 means no music-controls colour was supplied, so the bar keeps its background and
		// musicControlsColor is left unchanged. The accent colour is passed on in every case, and
		// applyThemeColors reads -1 as "derive from the toolbar theme".
		if(musicControlsColor != -1)
		{
			this.musicControlsColor=musicControlsColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.musicControlsColor);
		}
		applyThemeColors(accentColor);
	}


	/**
	 * Example: title "T", artist "Ar", album "Al" gives "T (Ar, Al)". With only a title the result
	 * is "T". A shareable item also gets its URL appended after a space. With nothing to tell the
	 * result is "", so callers fall back to the app name.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String result="";
		String trackLabel="";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if((title != null) && (title.length()>0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length()>0));
				boolean hasAlbum = ((album != null) && (album.length()>0));
				boolean hasYear = ((year != null) && (year.length()>0));
				// The parenthesised part lists whichever of artist, album and year exist,
				// comma-separated: title T with only year Y gives "T (Y)", with artist Ar and year
				// Y gives "T (Ar, Y)", and with all three "T (Ar, Al, Y)".
				if(hasArtist || hasAlbum || hasYear)
				{
					trackLabel += title + " (";
					if(hasArtist)
						trackLabel += artist;
					if(hasArtist && hasAlbum)
						trackLabel += ", " + album;
					else if(hasAlbum)
						trackLabel += album;
					if((hasArtist || hasAlbum) && hasYear)
						trackLabel += ", " + year;
					else if(hasYear)
						trackLabel += year;
					trackLabel += ")";
				}
				else
					trackLabel = title;
				// Remote items get their uri appended after a space, so "T (Ar)" becomes "T (Ar) "
				// followed by the uri.
				if(audioItem.isRemote())
				{
					if(trackLabel.length() > 0)
						trackLabel += " ";
					trackLabel += audioItem.uri;
				}
				result = trackLabel;
			}
			else
			{
				// Without a title the uri alone becomes the label. A titled remote item therefore
				// shows its uri once, after the title, and an untitled one shows it once on its
				// own.
				String url = audioItem.uri;
				if((url != null) &&  (url.length()>0))
					result = audioItem.uri;
			}
		}
		// The label is the argument of the listening_to string resource, so callers get the
		// formatted sentence. An empty label returns "" instead of a sentence with nothing in it,
		// which is how callers detect that they must fall back to the app name.
		return((result.length() > 0) ? getString(R.string.listening_to,result) : "");
	}


	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		int viewId = view.getId();
		// Play hands the activity's playlist to the service first, so the TRACK_INDEX extra refers
		// to positions in that list. The index is the playlist's current position, or 0 without a
		// playlist. Nothing happens while the service is not yet connected.
		if(viewId == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				// trackIndex is reset to 0 whenever this class hands a playlist to the service:
				// here, in playTrack, in the connection callback and in the playlist receivers.
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",index);
				// Player type 0 is the same value onStart puts on its binding intent.
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",0);
				startService(playIntent);
				getAnalyticsEventName();
				String eventCategory=this.getString(R.string.Audio340019_activity_title);
				return;
			}

		}
		else if(viewId == R.id.pause)
		{
			// Pause and stop go as intents to the service's own class with its action strings, so
			// they act on whatever the service is playing, not only on this playlist.
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(viewId == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(viewId == R.id.prev)
		{
			// When the service plays this playlist it moves tracks itself. Otherwise only the
			// local cursor moves, and the list is redrawn so the highlighted row follows, without
			// starting playback.
			if(isPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(),null,this,audioService.getClass());
				startService(prevIntent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.next)
		{
			if(isPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				startService(nextIntent);
			}
			else if(playlist != null)
			{
				// MANUAL tells Playlist.advance that the user asked for the step. The same
				// local-only rule as for prev applies when the service is on another list.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.indicator_shuffle)
		{
			// The current mode comes from SharedPreferences, not from the button's look, so the
			// toggle stays in step after recreation; setShuffleMode writes the new value back.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,this.getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,this.getString(R.string.audio_shuffle_is_off));
		}
		else if(viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// each step with its own toast.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return("Audio".toLowerCase() + "_event");
	}


	/**
	 * Asks Audio340019_PlaylistManager to expand the playlist from the four resource arrays. A
	 * fresh playlist carrying the stored shuffle and repeat modes is published through
	 * setCurrentPlaylist before the service is started. The result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which swaps the list in and
	 * hides the spinner shown here. SAVE_AFTER_EXPANDING asks for the result to be written to
	 * Audio340019_playlist.json, the file loadPlaylist and savePlaylist also use.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio340019_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This is the same id string onCreate gives the playlist it builds directly from
		// resources.
		expander.id = "Audio340019/playlist_817945_548182_340019";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio340019_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",R.array.Audio340019_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio340019_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio340019_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio340019_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME","Audio340019_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshSpinner();
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the row layout
	 * and listeners are set up once. The scroll position comes from the activity-private
	 * preferences key listIndex, which savePlaylistState writes, and defaults to row 0.
	 */
	private void refreshList()
	{
		if(playlistView == null)
			return;
		if(playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio340019));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			int savedIndex = sharedPreferences.getInt("listIndex",0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
		// With expandPending set and both playlist and service present, track 0 starts when the
		// service is stopped, or when it is paused on a different playlist. A pause on this same
		// playlist is left alone. The flag is cleared either way, so this happens once.
		if(expandPending && (playlist != null) && (audioService != null))
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
				playTrack(0);
			expandPending = false;
		}
	}

	/**
	 * The stored name is read from the shared AudioActivity preferences file under REPEAT_MODE and
	 * defaults to OFF when absent; setRepeatMode writes the same key. Enum valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",MODE_PRIVATE);
		if(sharedPreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return(repeatMode);
	}

	/**
	 * Mirrors loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setShuffleMode writes
	 * that key.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",MODE_PRIVATE);
		if(sharedPreferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return(shuffleMode);
	}

	/**
	 * Records the first fully visible row in activity-private preferences, or 0 when none is
	 * (NO_POSITION is -1). When a playlist exists it also records the playback state name and
	 * current index. commit writes synchronously, so the values are stored before onPause returns.
	 * Without a layout manager nothing is saved.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if(sharedPreferences != null)
			{
				SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				if(preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex",listIndex);
					if(playlist != null)
					{
						preferencesEditor.putString("playerState",playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		// Only an expandable playlist is refreshed here. A manager status of EXPANDED triggers a
		// new expansion, and SAVED triggers a load with a maximum age of DAY_IN_MILLIS (86,400,000
		// ms). Any other status leaves the current list as it is.
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio340019_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// retainedInstance is true from a configuration-change retain until the next onPause
		// clears it.
		retainedInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so refreshList can restore it after
		// recreation or when a reloaded list arrives.
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * This is true only when both exist and the service holds a playlist that isSameAs this one.
	 * It does not check that audio is actually playing, so a paused or stopped service on this
	 * list still counts.
	 */
	private boolean isPlaylistPlaying()
	{
		return((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) the result is always true; from then on
		// Settings.System.canWrite decides.
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return(result);
	}

	private boolean hasPhoneService()
	{
		// A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE makes the
		// result false.
		boolean result = false;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		result = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return(result);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
 		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
 		// Its result code is ignored and the permission is checked again. If it is now granted,
 		// the stored ringtone request continues to the storage-permission step; otherwise the
 		// pending pair is cleared.
 		if(requestCode == 50)	// WRITE_SETTINGS permission
		{
			if(canWriteSettings())
			{
				if((pendingRequestCode != -1) && (pendingRingtoneType != -1))
					requestStoragePermission(pendingRequestCode,pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	int themeId = -1;
	/**
	 * Holds the last text given to setTrackTitle. It is saved in instance state and compared
	 * against no_track when playback stops.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. When true, the list goes
	 * through the playlist manager's load, expand and save cycle instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	private boolean expandPending;
	/**
	 * -1 in both pending fields means no ringtone request is in progress. requestCode 1, 2 or 3
	 * selects ringtone, notification or alarm, and pendingRingtoneType holds the playlist index
	 * that was passed as ringtoneType, later given to setRingtone as its index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private int musicControlsColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked submenu entries always follow the stored
		// modes, including changes made with the indicator buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeSubItem = subMenu.findItem(id);
				if(shuffleModeSubItem != null)
					shuffleModeSubItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// OFF, and any mode without its own case, keeps repeat_mode_off as the checked
				// entry.
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeSubItem = subMenu.findItem(id);
				if(repeatModeSubItem != null)
					repeatModeSubItem.setChecked(true);
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	private void showToast(String text)
	{
		if((text != null) && (text.length()>0))
		{
			// One Toast is created lazily and reused, so repeated presses on a toggle replace the
			// visible text instead of queueing one toast per press.
			if(toast == null)
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The local list is shuffled first. The service's list is then shuffled only if its order
	 * differs from the local one, so a service list already in the local order is left as it is.
	 * Choosing SEQUENTIAL only changes the mode fields and reorders neither list here. The mode is
	 * then drawn, written to PLAYLIST_MODE and toasted when text is given; the options menu passes
	 * null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null)
				{
					if(!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				}
				else
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if(preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if((toastText != null) && (toastText.length()>0))
			showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode,String toastText)
	{
		// The service takes the mode through its setter and the local playlist through its field.
		// The indicator, the stored REPEAT_MODE and the optional toast then follow the same
		// pattern as setShuffleMode.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if(preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if((toastText != null) && (toastText.length()>0))
			showToast(toastText);
	}


	/**
	 * One listener serves both buttons and tells them apart by whichButton. Dismissing with back
	 * or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}

	private void requestStoragePermission(final int requestCode,final int ringtoneType)
	{
		// The pair is stored before any branch runs, because the dialog listener,
		// onRequestPermissionsResult and onActivityResult only see these fields, not the
		// arguments.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a confirm dialog comes first. OK requests the
			// permission with the stored code; Cancel, any other button or a dismissal clears the
			// pending pair.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int whichButton)
					{
						switch(whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio340019.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
		}
		else
		{
			// The permission is already held, so the code picks the RingtoneManager type directly:
			// code 2 with index 5 calls setRingtone(5, TYPE_NOTIFICATION). Any other code does
			// nothing, and the pair is cleared in every case.
			switch(requestCode)
			{
				case 1:
					setRingtone(ringtoneType,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneType,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneType,RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
	{
		// The grant result carries only the request code, so the item index comes from
		// pendingRingtoneType, which requestStoragePermission stored. Denied or empty results do
		// nothing. The pending pair is cleared for every code, including codes passed on to the
		// superclass.
		switch(requestCode)
		{
			case 1:
				if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType,RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType,RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Opens the confirm dialog. OK launches the system write-settings screen for this package with
	 * request 50, which onActivityResult handles; any other choice clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode,final int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int whichButton)
			{
				switch(whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(writeSettingsIntent,50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void setRingtone(int index,int ringtoneType)
	{
		// The checks run in order: external storage mounted, a playlist, a valid index with an
		// item, not a live stream, and for TYPE_RINGTONE a phone service. Each failure shows its
		// own toast. Only when all pass are the item, the playlist folder and the type sent to
		// SetRingtoneService.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,SetRingtoneService.class);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",audioItem);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display strings for toasts. Any other value
	 * throws IllegalArgumentException; the callers here only pass the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch(ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return(getString(resId));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,int index)
	{
		// Each entry's group id names the action, and its item id carries the playlist index,
		// which onContextItemSelected reads back: group 6 is track info, 1 ringtone, 2
		// notification, 3 alarm and 4 share. Track info is only offered for a non-null item, and
		// the ringtone entry also needs phone service.
		if((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6,index,0,R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneAllowed && hasPhoneService())
				menu.add(1,index,0,R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2,index,0,R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4,index,0,R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean responseHandled = false;
		switch(menuItem.getItemId())
		{
			case R.id.share:
				// Share text prefers the service's now-playing text, skipped when it equals
				// no_track, with a remote item's uri appended. Otherwise the local current item
				// goes through buildTrackLabel. An empty result falls back to listening_to with
				// the app name.
				String text = "";
				if((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
						text = getString(R.string.listening_to,trackTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if((audioItem != null) && audioItem.isRemote())
					{
						if(text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex()!=-1))
					text = buildTrackLabel(playlist.getCurrentItem());
				if(text.length() == 0)
				{
					String title = ThemeColors.getAppName(this,themeId);
					text = getString(R.string.listening_to,title);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
				startActivity(shareIntent);
				responseHandled = true;
				break;
			case R.id.refresh:
				// The visible row, playback state and current index are saved before the whole
				// playlist is expanded again from the resource arrays.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				String eventCategory=this.getString(R.string.Audio340019_activity_title);
				responseHandled = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,null);
				break;
			case R.id.repeat_mode_off:
				// The three repeat entries act only when a playlist exists. Without one they stay
				// unhandled and go on to the superclass.
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,null);
					responseHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,null);
					responseHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,null);
					responseHandled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(stopIntent);
				}
				responseHandled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				responseHandled = true;
				break;
		}
		// Items not handled above go to the superclass; the method returns false only when the
		// superclass also declines.
		if(!responseHandled)
		{
			if(!super.onOptionsItemSelected(menuItem))
				return(false);
		}
		return(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist index set in onCreateItemContextMenu; -1 (NO_POSITION) goes
		// straight to the superclass. Cases that break reach the shared tail and the others return
		// at once; both paths report true.
		int index = menuItem.getItemId();
		if(index == RecyclerView.NO_POSITION)
			return(super.onContextItemSelected(menuItem));
		switch(menuItem.getGroupId())
		{
			case 1:	// ringtone
				// Ringtone, notification and alarm first need WRITE_SETTINGS on Android 6.0 and
				// later. requestWriteSettingsPermission detours through the system screen, and
				// onActivityResult then resumes with requestStoragePermission using the same code
				// and index.
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
						requestStoragePermission(1,index);
					else
						requestWriteSettingsPermission(1,index);
					break;
				}
				return(true);
			case 2:	// notification sound
				if(notificationAllowed)
				{
					if(canWriteSettings())
						requestStoragePermission(2,index);
					else
						requestWriteSettingsPermission(2,index);
					break;
				}
				return(true);
			case 3:	// alarm sound
				if(alarmAllowed)
				{
					if(canWriteSettings())
						requestStoragePermission(3,index);
					else
						requestWriteSettingsPermission(3,index);
					break;
				}
				return(true);
			case 6:	// track info
				// Track info only stores pendingItem and shows dialog 3. onPrepareDialog starts
				// the lookup from pendingItem, and the result later replaces dialog 3 with dialog
				// 2.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						boolean isLiveStream = audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 4:	// share
				// Unlike the options-menu share, this uses only buildTrackLabel for the chosen
				// row, with the same app-name fallback.
				if(shareAllowed)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							String text = buildTrackLabel(audioItem);
							if(text.length() == 0)
							{
								String title = ThemeColors.getAppName(this,themeId);
								text = getString(R.string.listening_to,title);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
						}
						else
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 11:	// download and play
				// Download-and-play and plain download (group 12) differ only in that the last
				// downloadFile argument and the AUTOPLAY extra are true here. With the cache
				// service bound the call goes to it directly; otherwise a DOWNLOAD intent carries
				// the uri and flag. Live streams and items that are not downloadable are skipped.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri,false,true);
						else
						{
							Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",audioItem.uri);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",true);
							startService(downloadIntent);
						}
						break;
					}
				}
				return(true);
			case 12:	// download
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri,false,false);
						else
						{
							Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",audioItem.uri);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",false);
							startService(downloadIntent);
						}
					}
				}
				return(true);
			case 13:
				// Cancelling needs the bound cache service; there is no intent route for it.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return(true);
			case 14:
			case 15:	// play
				// Groups 14 and 15 both start the row through playTrack.
				playTrack(index);
				break;
			case 16:	// pause
				// Pause and stop act only when this row is the service's current track on this
				// playlist, and autoplay is switched off before the intent is sent.
				if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(pauseIntent);
				}
				return(true);
			case 17:	// stop
				if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(stopIntent);
				}
				return(true);
			case 18:	// back to start
				// Back to start rewinds the service to 0 when the row is the one playing here. In
				// both cases it resets the row's stored progress in the cache service, and the
				// list is redrawn only when something changed.
				if((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index),0);
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index),0);
						changed = true;
					}
					if(changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return(true);
			case 19:	// delete download
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						// The cached file is deleted through the bound service, or, when unbound,
						// through a DELETE intent to AudioCacheService.
						if(audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
							deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return(true);
			default:
				return(super.onContextItemSelected(menuItem));
		}
		getAnalyticsEventName();
		String eventCategory = this.getString(R.string.Audio340019_activity_title);
		return(true);
	}


	/**
	 * Saves what onCreate reads back under the same keys: the track-info dialog state, the item
	 * whose lookup was running, lastFailedUrl, the spinner and refresh flags, expandability and
	 * the status text. The scroll offset is taken from the dialog's scroll view only while the
	 * dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if(pendingItem != null)
			state.putParcelable("GettingTrackInfo",pendingItem);
		state.putString("LastBad7Html",lastFailedUrl);
		state.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle",trackInfoTitle);
		state.putString("TrackInfoAlbum",trackInfoAlbum);
		state.putString("TrackInfoArtist",trackInfoArtist);
		state.putString("TrackInfoYear",trackInfoYear);
		state.putString("TrackInfoShoutcast",trackInfoShoutcast);
		state.putString("TrackInfoDescription",trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady",progressPending);
		state.putBoolean("NeedRefreshAction",needRefreshAction);
		state.putBoolean("PlaylistIsExpandable",playlistExpandable);
		state.putString("StatusText",statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// playerType is read again on each start, so a preference changed elsewhere is seen on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService while an earlier bind is still connecting.
		// Both flags are cleared together in onStop after unbinding.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",0);
			bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, matching the unconditional
		// unbindService in onStop.
		bindService(new Intent(this,AudioCacheService.class),cacheServiceConnection,Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so registrations do not stack across start and stop
		// cycles.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver,intentFilter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver,intentFilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver,intentFilter);
		}
		// The seek bar is refreshed now, and again from onServiceConnected once the bind
		// completes.
		updateSeekBar();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio340019_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The running cache sync is cancelled; a cancelled AsyncTask delivers to onCancelled
		// instead of onPostExecute, so a late result does not redraw the list.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(blinkHelper != null)
			blinkHelper.stop();
		// Blinking stops with the time label forced visible, so the label is not left hidden
		// halfway through a blink.
		if(currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		// audioCacheService is nulled here on unbind, because onServiceDisconnected is not called
		// for an ordinary unbind.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling trackTitleView makes the next updateSeekBar set the title from the service,
		// since it only sets the title when this field is null. The seek bar is looked up again by
		// updateSeekBar as well.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected final String getActivityType()
	{
		return("Audio");
	}

	private static boolean enabled = true;

	@Override
	public final String[] getActivityClasses()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices such as NO_POSITION are ignored.
		if(index < 0)
			return;
		playTrack(index);
		getAnalyticsEventName();
		String eventCategory=this.getString(R.string.Audio340019_activity_title);
	}

	/**
	 * Moves the local cursor first, then plays the adapter's item at that index through the
	 * service. The service receives this playlist with autoplay off, plus a play intent for the
	 * index. Nothing reaches the service when it is null or the adapter has no item there.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling trackTitleView lets the next updateSeekBar set the title for the new track.
			trackTitleView = null;

			// If not yet bound, the same play intent is used for binding, so onServiceConnected
			// refreshes the controls; otherwise the seek bar is refreshed now.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The service reference survives onStop and is only dropped here, together with any
		// running track-info lookup and its pending item.
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is pinned to the action bar with its icon when showShareAction is set, and removed
		// otherwise. The refresh item is kept only when needRefreshAction is true, and its
		// reference is stored for the spinner. A spinner requested before the menu existed
		// (progressPending) is shown now.
		MenuInflater menuInflator = getMenuInflater();
		menuInflator.inflate(R.menu.audio_list_options_menu,menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.createOptionsMenu(menuInflator,menu));
	}

	/**
	 * refreshMenuItem is null until the menu exists or when refresh was removed. progressPending
	 * records a spinner request made while it was null. needRefreshAction is set for expandable
	 * playlists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the music controls into their stub, wires the buttons and the RecyclerView, and
		// restores the saved dialog and spinner state. It then chooses how the playlist is
		// obtained, depending on whether the playlist manager is already busy.
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio340019_activity_title);
		int layoutId = R.id.music_controls;
		ViewStub musicControlsStub = (ViewStub)findViewById(layoutId);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id its own root declares, and
			// later lookups of R.id.music_controls find the inflated view instead of the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View audioControlsView = musicControlsStub.inflate();
			if(audioControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility; the other buttons only need a listener.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize declares that adapter changes do not change the RecyclerView's own size.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// -1 marks "no theme id chosen yet"; applyControlColors and applyThemeColors use the same
		// sentinel.
		if(themeId == -1)
			themeId = ThemeColors.getThemeId(this);
		boolean forceRefresh = false;
		if(savedInstanceState != null)
		{
			// Keys mirror onSaveInstanceState. A saved pendingItem means a lookup was interrupted,
			// so forceRefresh makes the load below pass a maximum age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				forceRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		expandPending = false;
		// When the manager is idle the list is obtained now. When it is already loading or
		// expanding, its broadcast will deliver the list, so only the flags and the spinner are
		// set.
		if(!Audio340019_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio340019_track_types,R.array.Audio340019_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// maxAge is 0 after an open or interrupted track-info dialog; otherwise it is
				// DAY_IN_MILLIS (86,400,000 ms), sent as the manager's MAX_AGE_MILLISECS extra.
				loadPlaylist((showingTrackInfo || forceRefresh) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four resource
				// arrays with the stored modes, and shown at once through refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340019/playlist_817945_548182_340019";
				expander = expander.fromResources(this,
						R.array.Audio340019_track_files,
						R.array.Audio340019_track_titles,
						R.array.Audio340019_track_descriptions,
						R.array.Audio340019_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
    		}
		}
		else
		{
			// Recomputed only on a fresh start; after recreation the restored flags are kept.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio340019_track_types,R.array.Audio340019_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio340019_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,((LinearLayout)findViewById(R.id.contentAdLayout)));
		Display windowDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(windowDisplay != null)
			displayRotation = windowDisplay.getRotation();
		// -1 makes applyThemeColors take the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Track-info dialog state. trackInfoView is the dialog body inflated by onCreateDialog. The
	 * trackInfo strings are what onPrepareDialog shows, and an empty string hides a section.
	 * trackInfoScrollY is the description scroll offset kept across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched, and trackInfoTask is the running
	 * lookup; showTrackInfo clears both.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a value written on another thread is seen by isNewUrl on the UI thread. A live
	 * stream whose uri equals it is not fetched again.
	 */
	volatile String lastFailedUrl;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info in a view kept in trackInfoView, so
		// onPrepareDialog can fill it. OK and cancel clear showingTrackInfo, which
		// onSaveInstanceState and onCreate use to restore the dialog.
		switch(id)
		{
			case 2:	// track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
								.setCancelable(true).setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int whichButton)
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
								});
				return(trackInfoDialogBuilder.create());
			}
			case 3:	// getting track info
				// Dialog 3 is the indeterminate wait while a lookup runs. Cancelling it only acts
				// when a task exists: it cancels and clears the task and item, then removes the
				// managed dialog so the next showDialog(3) builds a new one.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return(dialog);
		}
		return(super.onCreateDialog(id));
	}

	private boolean isNewUrl(String url)
	{
		// True for a non-null URL that differs from lastFailedUrl. With lastFailedUrl "u1", "u2"
		// is new and "u1" is not; a null lastFailedUrl makes every non-null URL new.
		return((url != null) && !url.equals(lastFailedUrl));
	}

	private void fillStreamTrackInfo(AudioItem audioItem,DownloadResult downloadResult)
	{
		String shoutcastText;
		// downloadResult is compared with != against DownloadResult.empty(), a reference
		// comparison. With metadata, the title is the item title, two line separators, then the
		// song title when one exists, and the status and listener counts become the shoutcast
		// section, one line each. Artist, album and year are cleared so their sections hide, and
		// the description always comes from the item.
		if((downloadResult != null) && (downloadResult != DownloadResult.empty()))
		{
			String lineSeparator =  System.getProperty("line.separator");
			if(downloadResult.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			// Any non-zero online value counts as online.
			boolean online = downloadResult.online != 0;
			shoutcastText =
				getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners,
					downloadResult.currentListeners,
					downloadResult.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners,downloadResult.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners,downloadResult.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate,downloadResult.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem,final DownloadResult downloadResult)
	{
		// The task and pending item are cleared at once, while the dialog work is posted to
		// handler, so the dialog calls run on the UI thread whichever thread calls this.
		trackInfoTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before dialog 2 shows, and the scroll offset
					// is reset so new text starts at the top; the status line then shows the
					// item's uri.
					removeDialog(3);
					fillStreamTrackInfo(audioItem,downloadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					setTrackTitle(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);
		switch(id)
		{
			case 2:	// track info
				// Each section (artist, album, year, shoutcast and description) is shown only when
				// its text is non-empty, with its heading and divider hidden or shown alongside.
				// The title instead falls back to track_has_no_title.
				if(showingTrackInfo && (trackInfoView != null))
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null)
					{
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
										? trackInfoTitle
										: getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if(artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if(artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if(artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if(artistView != null)
							artistView.setVisibility(View.GONE);
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if(albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if(albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if(albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if(albumView != null)
							albumView.setVisibility(View.GONE);
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if(yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if(yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if(yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if(yearView != null)
							yearView.setVisibility(View.GONE);
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if(shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if(shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if(shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if(shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if(descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Scrolling is posted so it runs after the view has laid out the
								// new text, restoring trackInfoScrollY.
								scrollView.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0,trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if(descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:	// getting track info
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed and unable_to_get_track_info is shown.
				if(pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					// Live streams use StreamInfoTask unless the uri failed before, in which case
					// the dialog opens with an empty result. Other items are read from an asset or
					// a file.
					if(audioItem.type.isLiveStream())
					{
						// A live URL equal to lastFailedUrl is not fetched again; the dialog opens
						// with an empty result instead.
						if(isNewUrl(audioItem.uri))
						{
							pendingItem = audioItem;
							StreamInfoTask.DownloadListener listener = new Audio340019DownloadListener(this,audioItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							String[] urlStrings = new String[1];
							urlStrings[0] = audioItem.uri;
							streamInfoTask.execute(urlStrings);
						}
						else
							showTrackInfo(audioItem,DownloadResult.empty());
					}
					else
					{
						pendingItem = audioItem;
						TrackInfoListener listener = new Audio340019TrackInfoListener(this,audioItem);
						// Asset paths get the playlist folder prefixed when one is set: folder
						// "audio" and uri "a.mp3" open "audio/a.mp3".
						if(audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								String url = audioItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
									url = folder + "/" + url;
								AssetFileDescriptor fd = getAssets().openFd(url);
								assetInfoTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch(IOException e)
							{
								// An asset that cannot be opened clears the lookup state and posts
								// Audio340019FallbackTrackInfo, so the progress dialog is not left
								// waiting for a task.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if(handler != null)
								{
									handler.post(new Audio340019FallbackTrackInfo(this,audioItem));
								}
							}
						}
						else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					if(handler != null)
					{
						handler.post(new Audio340019ErrorToast(this));
					}
				}
				break;
		}
	}

	/**
	 * audioService is set in onServiceConnected and kept until onDestroy. serviceBound is true
	 * while connected, and serviceBinding is true from a bind request until onStop.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * audioCacheService is only set while bound; onStop and the disconnect callback clear the
	 * bound state.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader pendingCacheInfo;
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags gate both the context-menu entries and their handling; all start true and none
	 * is changed in this class.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	boolean showingTrackInfo;
	private boolean showShareAction = true;
	private boolean blinkState = false;
	private int displayRotation = -1;
	/**
	 * Created on the thread that builds the activity, so posts from showTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,IBinder serviceBinder)
		{
			// The service object comes from the binder's serviceReference. If it is paused on this
			// playlist, the time label starts blinking at once.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if(isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if(blinkHelper != null)
					blinkHelper.start();
			}
			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or null service playlist receives the activity's list. An equal one
				// replaces the activity's own instance, so the adapter and the service then work
				// on one object and the rows show the service's current track. A different,
				// non-empty service playlist is left alone.
				if((servicePlaylist == null) || (servicePlaylist.size()==0))
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(playlist);
				}
				// A playback requested while the bind was pending starts now from track 0.
				if(expandPending)
				{
					playTrack(0);
					expandPending = false;
				}
			}
			// Indicators are redrawn from the stored modes, not from the service.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the caller reports playing and the service plays this playlist;
		// otherwise play shows. Exactly one of the two ends up visible when both views exist.
		boolean playing = (isPlaying && isPlaylistPlaying());
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is absent, so onSaveInstanceState can restore the
		// text.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; only Paused starts the
	 * blinking.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);				
				// blinkState holds the visibility to apply on the next tick, and it only flips
				// when the view exists.
				blinkState = !blinkState;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the service once a second while it plays, rescheduling itself on the seek bar.
			// It stops once playback ends or the service or seek bar is gone, and updateSeekBar
			// starts it again. A position of -1 writes -1 to the seek bar and shows "0:00".
			if((audioService != null) && (seekBar != null))
			{
				int seekPosition = audioService.getPosition();
				String progressString;
				if(seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					progressString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(progressString);
				}
				else
				{
					seekBar.setProgress(seekPosition);
					progressString = "0:00";
					setCurrentTimeText(progressString);
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressRunnable,1000);
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * applyThemeColors replaces primaryColor when a colour is given or the toolbar theme resolves,
	 * and always sets indicatorColor; the indicator methods read both.
	 */
	private int primaryColor = -536870913;
	private int indicatorColor = -536870913;

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL, and any mode without its own case, resets the plain shuffle icon tinted with
		// indicatorColor. SHUFFLE keeps the current drawable and tints it with primaryColor.
		ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorButton != null)
		{
			int newColor = 0;
			switch(mode)
			{
				default:
				case SEQUENTIAL:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = indicatorColor;
					break;
				case SHUFFLE:
					newColor = primaryColor;
					break;
			}
			indicatorButton.setColorFilter(newColor,PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in primaryColor. The final SRC_IN filter replaces any
		// filter set inside the switch.
		ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorImage != null)
		{
			int newColor = 0;
			switch(mode)
			{
				default:
				case OFF:
					indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = indicatorColor;
					break;
				case ONE_TRACK:
					indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = primaryColor;
					break;
				case ALL_TRACKS:
					indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					newColor = primaryColor;
					break;
			}
			indicatorImage.setColorFilter(newColor,PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyThemeColors(int color)
	{
		int resId = 0;
		// -1 takes the primary colour from the toolbar theme's text colour, and leaves
		// primaryColor unchanged when that attribute does not resolve; any other value is used as
		// given. indicatorColor starts equal to primaryColor and becomes the theme's secondary
		// text colour, derived from it, when the toolbar theme resolves. Buttons and time texts
		// get primaryColor; the shuffle and repeat indicators get indicatorColor.
		if(color == -1)
		{
			if((resId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme)) != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,resId));
		}
		else
			primaryColor = color;
		indicatorColor = primaryColor;
		if((resId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme)) != 0)
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,resId),primaryColor);
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if(trackTitleText != null)
			trackTitleText.setTextColor(primaryColor);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setTextColor(primaryColor);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
			prevIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
			nextIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
			shuffleImage.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
			repeatImage.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on each call, since onStop nulls it. It is enabled only while
		// the service plays this playlist, and with no track loaded its progress is just reset to
		// 0.
		if((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null)
		{
			if((audioService != null) && isPlaylistPlaying())
			{
				String progressString;
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// The maximum is the service's duration, so progress values share units with
					// getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is only set here when trackTitleView is null, which is the case
					// after onStop and playTrack.
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						progressString = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						progressString = "0:00";
					}
					setCurrentTimeText(progressString);
					// A duration of -1 is shown as "0:00".
					int duration = audioService.getDuration();
					progressString =
						(duration != -1) ?
						TimeFormatter.format(duration) :
						"0:00";
					setTotalTimeText(progressString);
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable,1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener replaces the old one on each call. Only user drags act: they seek
				// the service while this playlist plays, and they always update the time text.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
						{
							if(fromUser && (audioService != null))
							{
								if(isPlaylistPlaying())
									audioService.seekTo(progress);
								String progressString = TimeFormatter.format(progress);
								setCurrentTimeText(progressString);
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
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Publishes the playlist to the manager, then asks it to write Audio340019_playlist.json; the
	 * PLAYLIST_SAVED broadcast arrives at the receiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio340019_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME","Audio340019_playlist.json");
		Audio340019_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge travels as MAX_AGE_MILLISECS; onCreate passes 0 or DAY_IN_MILLIS, and onRestart
	 * passes DAY_IN_MILLIS. PLAYLIST_LOADED delivers the list to the receiver, and
	 * PLAYLIST_NOT_LOADED starts an expansion instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio340019_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME","Audio340019_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		startService(intent);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track when it plays the same list
	private void restoreServicePlaylist(Playlist newPlaylist)
	{
		// Nothing changes without both a service and a new list. A service without a playlist
		// simply receives the new one.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list does not match, it is only replaced if it isSameAs the new
				// list; a service playing another playlist keeps it, and the method returns.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's current index is reused unless it is -1 or no longer points at
					// the service's current item. In that case the item is searched for in the new
					// list, first as an item, then by uri. Service index 3, whose item now sits at
					// 5, gives index 5; if the item is not found, the new list keeps its own
					// index.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if(serviceIndex == -1 || (!AudioItem.areSame(servicePlaylist.getItem(serviceIndex),audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							serviceIndex = newPlaylist.indexOf(currentItem);
							if(serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							serviceIndex = -1;
					}
					if(newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}
				// The new list takes the service's playback state, so the adapter sees that state
				// for the playing row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,IBinder serviceBinder)
		{
			// Loading the cache index file is queued on connect, and a sync task starts unless one
			// is running. PlaylistManagerReceiver restarts the sync when a new list arrives later.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueLoad("Audio340019_cache.dat");
			if(cacheSyncTask == null)
			{
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio340019.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingCacheInfo = null;
		}
	};


	/**
	 * Handles the manager's results. The loaded and expanded branches share the swap sequence, but
	 * only the loaded branch saves the list and refreshes the seek bar and blinking, and only the
	 * expanded branch hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needUpdateService is computed before the field is replaced, so it compares the
				// service with the old list. It is true when the service has no playlist or was on
				// the old one.
				boolean needUpdateService =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(Audio340019.this.playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedList = Audio340019_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null)
				{
					Audio340019.this.playlist = loadedList;
					// The stored modes override those read from the file, so the user's latest
					// choice wins.
					Audio340019.this.playlist.repeatMode =  repeatMode;
					Audio340019.this.playlist.shuffleMode =  shuffleMode;
					restoreServicePlaylist(Audio340019.this.playlist);
					refreshList();
					// The list can arrive after the cache connection, so it is synced again here.
					if(audioCacheService != null)
					{
						if(cacheSyncTask != null)
							cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340019.this;
						cacheSyncTask.execute();
					}
					Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
					updateShuffleIndicator(newShuffleMode);
					Playlist.RepeatMode newRepeatMode = loadRepeatMode();
					updateRepeatIndicator(newRepeatMode);
					savePlaylist();
					// The service then receives the new list only if it had none or was on the old
					// one.
					if(needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if((audioService != null) && isPlaylistPlaying())
					{
						AudioService.PlaybackState playbackState = audioService.getState();
						if(playbackState == AudioService.PlaybackState.Paused)
						{
							if(blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that delivered no list falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needUpdateService =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(Audio340019.this.playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedList = Audio340019_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null)
				{
					Audio340019.this.playlist = loadedList;
					Audio340019.this.playlist.repeatMode =  repeatMode;
					Audio340019.this.playlist.shuffleMode =  shuffleMode;
					restoreServicePlaylist(Audio340019.this.playlist);
					refreshList();
					if(audioCacheService != null)
					{
						if(cacheSyncTask != null)
							cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340019.this;
						cacheSyncTask.execute();
					}
					Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
					updateShuffleIndicator(newShuffleMode);
					Playlist.RepeatMode newRepeatMode = loadRepeatMode();
					updateRepeatIndicator(newRepeatMode);
					if(needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// ERROR carries a PlaylistStatus name, and valueOf throws for an unknown one. Only
				// ERROR_EXPANDING hides the spinner, since expandPlaylist is the only caller here
				// that shows it.
				String playlistStatus = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if(playlistStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch(status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}

		public PlaylistManagerReceiver()
		{
			super();
		}
	}

	private void showRefreshSpinner()
	{
		// With the menu not built yet, the request is parked in progressPending, which
		// onCreateOptionsMenu and the saved instance state carry forward.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshSpinner()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressPending = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
			{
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so playback of
			// another list does not move these controls.
			if(!isPlaylistPlaying())
				return;
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				int type = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",0);
				// The STATE extra holds a PlaybackState name; a null or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch(playbackState)
				{
					// Preparing shows the pause button early and resets time and progress. Stopped
					// does the same reset with play shown and clears any title other than
					// no_track. Playing restarts polling through updateSeekBar. Paused starts
					// blinking.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinkHelper != null)
						{
							if(currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped looks the seek bar up again if onStop had cleared it.
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkHelper != null)
						{
							if(currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinkHelper != null)
						{
							if(currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkHelper != null)
							blinkHelper.start();
						break;
				}
				// Rows are redrawn after every state change so their play state follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while no seek bar is cached.
				if(seekBar != null)
				{
					int progress = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION",0);
					seekBar.setProgress(progress);
					String progressString = TimeFormatter.format(progress);
					setCurrentTimeText(progressString);
				}
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A text arriving while the service is stopped
				// replaces a title other than no_track with "", matching the Stopped branch.
				if((title == null) || (title.length() == 0))
					title = getString(R.string.no_track);
				else if((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					title = "";
				setTrackTitle(title);
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * owner must be set before execute. doInBackground reads the owner's playlist and services
	 * once, at its start, on a background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object>
	{
		Audio340019 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// The flag becomes true whenever an entry's saved flag or state is changed, and
			// onPostExecute redraws the list then.
			boolean cacheFileMissing = false;
			Playlist playlist = owner.playlist;
			AudioCacheService audioCacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;
			if((playlist != null) && (audioCacheService != null))
			{
				// cacheFileExists only becomes true through the file check, which runs when
				// CacheSettings.isCacheEnabled() is true and the url is non-empty; otherwise a
				// saved entry is marked unsaved.
				boolean cacheCleanupEnabled = CacheSettings.isCacheEnabled();
				boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the comparison item is
					// AudioItem.empty() and samePlaylist is false, so the closing branch that
					// writes live playback state does not run.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for(int i=0;i<count;i++)
					{
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// loop at the next item.
						if(isCancelled())
							break;
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							boolean sameAsCurrent = audioItem.isSameAs(currentItem);
							if(audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								boolean isCached = cacheItem.saved;
								if(isCached)
								{
									boolean cacheFileExists = false;
									if(cacheCleanupEnabled && audioCacheService != null)
									{
										if(url != null && url.length() > 0)
										{
											String cachePath = audioCacheService.getItemPath(url);
											File cacheFile = new File(cachePath);
											cacheFileExists = cacheFile.exists();
										}
									}
									if(!cacheFileExists)
									{
										audioCacheService.setItemSaved(url,false);
										cacheFileMissing = true;										
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading when auto-download is on and
								// the item allows it. A PLAYING or STREAMING entry that is not the
								// service's current track on this list is reset to STOPPED.
								if(cacheQueueEnabled && (cacheState==CacheItem.CacheState.QUEUED))
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										audioCacheService.downloadFile(audioItem.uri,false,false);
								}
								else if((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									if((!samePlaylist) || (!sameAsCurrent))
									{
										audioCacheService.setItemState(url,CacheItem.CacheState.STOPPED);
										cacheFileMissing = true;										
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while the
							// service plays, and PAUSED while it is paused; a stopped service
							// leaves its entry unchanged.
							if(samePlaylist && sameAsCurrent)
							{
								if(audioService.isPlaying())
								{
									CacheItem.CacheState state;
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setItemState(url,state);
									cacheFileMissing = true;										
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setItemState(url,CacheItem.CacheState.PAUSED);
									cacheFileMissing = true;										
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the saved-file check runs.
					int count = playlist.size();
					for(int i=0;i<count;i++)
					{
						if(isCancelled())
							break;
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							if(audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								if(cacheItem.saved)
								{
									boolean cacheFileExists = false;
									if(cacheCleanupEnabled && audioCacheService != null)
									{
										if(url != null && url.length() > 0)
										{
											String cachePath = audioCacheService.getItemPath(url);
											File cacheFile = new File(cachePath);
											cacheFileExists = cacheFile.exists();
										}
									}
									if(!cacheFileExists)
									{
										audioCacheService.setItemSaved(url,false);
										cacheFileMissing = true;										
									}
								}
							}
						}
					}
				}
			}
			else if(playlist != null)
			{
				AudioCacheService acs = audioCacheService;
			}
			return(new Boolean(cacheFileMissing));
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread. The adapter is redrawn only when the task was not cancelled,
			// something changed and the owner still has its list view.
			Boolean cacheFileMissing = (Boolean)result;
			if(!isCancelled() && cacheFileMissing && (owner.playlistView != null))
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
