/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * transport, seek, shuffle and repeat controls. The list is either built from resource arrays in
 * onCreate or, when it is expandable, requested from Audio340031_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into the playlist field and passes on to the service. onStart
 * binds the audio and cache services and registers three receivers, and onStop releases them.
 * While the service holds this list, AudioServiceReceiver keeps the controls in step with it.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both playlists.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Passed as all three listener arguments when refreshList creates the PlaylistAdapter, and set as
 * the click listener of each control button that onCreate finds; row clicks arrive in onItemClick,
 * and row context menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio340031 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabledByDefault = true;

    /**
     * Tints for the control icons. applyThemeColors overwrites both in onCreate; the shuffle and
     * repeat indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set whenever bindService is called for audioConnection, before the connection arrives. This
     * stops onStart from binding twice and lets onStop unbind a binding whose callback has not
     * come yet. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean blinkOn = false;


    private int lastRotation = -1;
	private boolean configChanging;

    /**
     * Records that the refresh progress view was asked for while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu starts it once the item is found. It is saved in the instance state
     * so the request survives a restart of the activity.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for an expandable list,
     * and otherwise it comes back from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;


    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list this activity shows. When onServiceConnected finds the service holding the same
     * list, this field is pointed at the service's own object, so later edits to its modes or
     * selection act on that object.
     */
    private Playlist playlist;

    /**
     * True when the resource track list needs expanding by the playlist manager; the list is then
     * loaded from and saved to Audio340031_playlist.json in onCreate, onRestart and onStop instead
     * of being built directly.
     */
    private boolean playlistExpandable;

    private boolean cacheServiceBound;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared with the no_track string before the title is blanked.
     */
    private String statusText;


    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * When true, the first of refreshList or onServiceConnected that sees both a playlist and a
     * service may start track 0, and it clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;


    /**
     * Shared ad policy that shouldShowAds consults for this activity.
     */
    private static AndromoActivity.AdPolicy appHelper = new AndromoActivity.AdPolicy();

    /**
     * The play and pause buttons are looked up lazily and kept; updatePlayPauseButtons keeps
     * exactly one of them visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cached views. setCurrentTime and setTotalTime look them up when they are null; onStop clears
     * seekBar, and updatePlayerUi looks it up again on every call.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background color that applyColors gives the controls layout when an alternate controls color
     * is supplied.
     */
    private int controlsColor;

	/**
	 * Taken from the ServiceBinder in onServiceConnected and cleared only in onDestroy, so it can
	 * be non-null while serviceBound is false; most methods test this field rather than the flag.
	 */
	private AudioService audioService;


	/**
	 * Set when cacheConnection connects and cleared in onStop. While it is null, the download and
	 * delete menu actions send intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService cacheService;

    private PlaylistLoader sessionHandle;

    private TextView trackTitleView;
    /**
     * The refresh menu item while the options menu keeps it, and null otherwise; in that case
     * startRefreshAnimation only records a pending start.
     */
    private MenuItem refreshMenuItem;

    /**
     * Content view of dialog 2. onCreateDialog creates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private Audio340031.AudioServiceReceiver audioServiceReceiver;

    /**
     * Background pass that reconciles cache entries with playback. onStop cancels it, and the
     * playlist receiver cancels and replaces it when a new list arrives while the cache service is
     * bound.
     */
    private Audio340031.CacheSyncTask cacheSyncTask;

    /**
     * Theme id used to name the app in share text; it stays -1 until onCreate reads it from
     * ThemeColors.
     */
    int themeId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * step; -1 in both means nothing is pending. The dialog, permission-result and activity-result
     * handlers reset them to -1 when the flow ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses for every message.
     */
    private Toast toast = null;

    /**
     * Switches for the context menu entries. Each is checked when the menu is built and again when
     * an entry is chosen; showShareAction decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created together with the activity, so it posts to the looper of the thread that created it;
     * the dialog swap after a track info fetch is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved across restarts.
     */
    boolean showingTrackInfo;

    /**
     * Text and scroll offset of the track info dialog. setTrackInfo fills them, onPrepareDialog
     * shows them, and they go through the instance state, so a dialog rebuilt after a restart
     * shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched behind dialog 3. It is saved as a parcelable, and
     * onCreate counts a restored one as an unfinished fetch when it picks the playlist's cache
     * age.
     */
    AudioItem pendingItem;
    /**
     * The running AssetInfoTask, FileInfoTask or StreamInfoTask; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream with this URL is not queried again for stream details, because hasNewUrl
     * compares against it. It is saved and restored with the instance state, and it is volatile so
     * a value written on one thread is seen on another.
     */
    volatile String lastFailedUrl;

    /**
     * Audio service connection. On connect it refreshes the controls, resumes blinking for a
     * paused list, reconciles the local and service playlists, and redraws the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// ServiceBinder carries a reference to the service object; the cast relies on the
			// bound service being an AudioService.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
            updatePlayerUi();

            // When the service is paused on this list, the elapsed time starts blinking again;
            // onStop stopped it.
            if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list is compared with the local one. A missing or empty
                // service list goes to the else branch, and a different non-empty list is left in
                // the service untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    // Same list: the field takes the service's object and the adapter is pointed
                    // at it, so the screen and the service work on one object from here on.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // trackIndex is set to 0 and autoplay is switched off here; playTrack
                        // repeats the same pair whenever it hands a list to the service.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no usable list, so the local one is handed over without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track now that the service is available.
                if (pendingRefresh) {

                    playTrack(0);

                    pendingRefresh = false;
                }
            }

            // The icons follow the saved preferences rather than either playlist's own fields.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * Cache service connection. It queues the cache data file for loading on every connect and
     * starts a CacheSyncTask only if none exists yet.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
            cacheService.queueLoad("Audio340031_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio340031.this;
                cacheSyncTask.execute();
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the cache service drops sessionHandle; cacheService keeps its value until
			// onStop clears it.
			cacheServiceBound = false;
			sessionHandle = null;
		}
	};

    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkOn starts false,
     * so the first tick hides the view. Callers set the view back to VISIBLE right after stop().
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // toggle the elapsed time on every tick

                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. Each run sets the seek bar and elapsed label from
     * getPosition and posts itself on the seek bar again only while the service is playing, so the
     * loop ends by itself on pause or stop; updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
       	@Override
        public final void run() {
       		if (audioService != null) {
       	   		if (seekBar != null) {
       	   			int position = audioService.getPosition();

       	   			// A position of -1 means none is known, and the label then reads 0:00.
       	   			if (position != -1) {
       	   				seekBar.setProgress(position);

       	   				String timeElapsed = TimeFormatter.format(position);

       	   				setCurrentTime(timeElapsed);
       	   			} else {
       	   				seekBar.setProgress(position);

       	   				setCurrentTime("0:00");
       	   			}

       	   			if (audioService.isPlaying()) {
      					seekBar.postDelayed(progressUpdater, 1000L);
       	   			}
       	   		}
       		}
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty, in brackets. Title T with artist A and year Y gives "T (A, Y)"; album B alone
     * gives "T (B)". A remote item gets its URL after a space. With no title, the URL alone is
     * used. A non-empty result is wrapped in listening_to; with nothing to describe, it is "".
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    // The artist comes first and the album and year follow it, each after a comma,
                    // so T with A, B and Y gives "T (A, B, Y)".
                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // This branch is reached only with a year and no artist or album, so T
                        // with Y gives "T (Y)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks Audio340031_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds: onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000.
     * PlaylistManagerReceiver is registered for the manager's LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.LOAD", null, this, Audio340031_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340031_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the fields that dialog 2 shows. With stream details, the title gains the current song
     * and a five-line server summary is built; without them, only the item's title is used and the
     * summary is empty. Artist, album and year are always blanked, so their sections stay hidden,
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;

        // A null result, or the object that DownloadResult.empty() returns (compared by
        // reference), means there are no stream details.
        if ((result != null) && (result != DownloadResult.empty())) {
            // The system line separator joins the title parts and the summary lines. online is
            // read as a flag, so any nonzero value picks the online string.
            String lineSeparator = System.getProperty("line.separator");

            // For title T and song S the title becomes T, two line separators, then S; an empty
            // song title leaves T alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // stream server statistics

            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts the dialog swap to the handler: the progress dialog
     * is removed, the info fields are filled, the scroll offset is reset and dialog 2 is shown.
     * removeDialog drops the managed progress dialog, so the next showDialog(3) creates it afresh.
     */
    void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon the button has and tints it active. SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, then to the service's list, redraws the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message if there is one. Turning
     * shuffle on reorders the lists; turning it off only changes their mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports an order different from the local one, so a list already in the local order
            // is not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The enum name is stored so that loadPlaylistMode can turn it back with valueOf;
                // commit writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon as inactive, ONE_TRACK shows the repeat-one icon as active,
     * and ALL_TRACKS shows the plain icon as active. The tint set after the switch is the one the
     * view keeps.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local list, then redraws the indicator,
     * stores the name under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back and outside touches, so callers can clear their pending state on
     * any of these.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's list.
     * While another list plays, the play button stays visible, and pressing it hands this list to
     * the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl.
     */
    private boolean hasNewUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Second permission step for setting a sound. It records the code and row, then shows a
     * rationale, asks for storage permission at once, or, when the permission is already held,
     * calls startSetRingtone with the type for the code: 1 ringtone, 2 notification, 3 alarm.
     */
    private void checkWritePermissionAndSet(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored ringtone code, so
                                    // onRequestPermissionsResult receives 1, 2 or 3 and knows
                                    // which sound to set.
                                    ActivityCompat.requestPermissions(Audio340031.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                    return;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // No rationale is needed, so the system prompt appears and the pending pair stays set
            // until onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // The permission is already held, so the sound is set now and the pending pair is cleared;
        // a code other than 1, 2 or 3 sets nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // makes the service use the loaded playlist, keeping the track that is now playing selected
    private void syncServicePlaylist(Playlist loadedList) {
        // Nothing happens without a service or a loaded list. With no list in the service, the
        // loaded one is handed over directly.
        if ((audioService != null) && (loadedList != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When matches reports that the service's list differs from the local one, the
                // loaded list replaces it only if it is the same list as the service's; otherwise
                // the service keeps its own list and the method returns.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }

                    // The service's current index is trusted only when it points at the item the
                    // service reports as current. Otherwise the loaded list is searched with
                    // indexOf on that item, then with indexOfUri on its URI, and -1 means it was
                    // not found.
                    int nowPlayingIndex = serviceList.getCurrentIndex();

                    if ((nowPlayingIndex == -1) || !AudioItem.areSame(serviceList.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        // find current track in loaded list

                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            nowPlayingIndex = loadedList.indexOf(currentTrack);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = loadedList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }

                    // Only a valid index moves the loaded list's selection, so a track that was
                    // not found leaves the selection as loaded.
                    if (loadedList.isValidIndex(nowPlayingIndex)) {
                        loadedList.setCurrentIndex(nowPlayingIndex);
                    }
                }

                // Whether or not the selection moved, the loaded list takes the service's current
                // playback state before it replaces the service's list.
                loadedList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First permission step for setting a sound on Android M and later. It records the code and
     * row, then explains; OK opens the system screen for changing system settings for this package
     * under request code 50, which onActivityResult handles, and every other way out clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, 50);
                            return;
                        }

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets activeColor from color, or for -1 from the toolbar theme's text color, and leaves it
     * unchanged when there is no toolbar theme. inactiveColor is the theme's secondary text color
     * derived from activeColor, or activeColor itself without a theme. Shuffle and repeat start
     * inactive until their icon updates apply the mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without a phone
     * radio. Each failure shows a long toast; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs a phone radio; notification and alarm sounds are
                    // allowed on any device.
                    if (!canUseRingtone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // onStart registers SetRingtoneReceiver for this service's RINGTONE_SET and
                    // ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts the row at index on the service. The local selection moves first, even when the rest
     * is skipped. Playback needs an adapter item at that index and a service; the local list is
     * handed over, then a play intent carrying TRACK_INDEX goes out through startService, so the
     * service also runs as a started service alongside the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlayerUi fetch the now-playing text
            // again.
            trackTitleView = null;

            // If the service is not bound, it is bound with the same intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives in the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. The three types that this
     * activity passes are accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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

        return getString(resId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A list carrying the id,
     * modes and owner is published with setLoadedPlaylist, and the EXPAND intent names the four
     * arrays and asks for the result to be saved to the JSON file. The refresh progress view runs
     * until the receiver sees EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340031_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio340031/playlist_817945_548182_340031";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio340031_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340031_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340031_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340031_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340031_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340031_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use, with this activity as all
     * three listeners, or swaps the list into the existing adapter, then scrolls to the row that
     * savePosition stored under listIndex.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340031));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && (playlist != null) && (audioService != null)) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so track 0 starts when the service is stopped, or when it
            // is paused on another list; a service paused on this list is left alone.
            // pendingRefresh is cleared either way.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Reads the REPEAT_MODE name written by setRepeatMode and defaults to OFF. valueOf throws on a
     * stored name that is not a RepeatMode constant, and the playlist and service fallbacks run
     * only if no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        Playlist.RepeatMode repeatMode;

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Works like loadRepeatMode for PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        Playlist.ShuffleMode shuffleMode;

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row to this activity's own preferences, using 0 when the
     * layout manager returns -1 because no row is fully visible. With a list, it also writes the
     * playback state name and the current index. refreshList reads listIndex back.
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
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same list as this activity, judged by isSameAs, whatever
     * the playback state. Most control updates and every AudioServiceReceiver broadcast depend on
     * it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M on; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * getPhoneType() returns PHONE_TYPE_NONE on a device with no phone radio; there the
     * ringtone kind is refused. A missing TelephonyManager counts as usable.
     */
    private boolean canUseRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. With no menu item yet,
     * startProgressWhenReady lets onCreateOptionsMenu do it later.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // start once the menu item exists
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * When the service holds this list, refreshes the seek bar, times, title and play/pause
     * buttons from it; otherwise it only disables the seek bar. The seek bar is looked up afresh
     * on each call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // With a track loaded, the seek bar's range is the service's duration, so seek
                    // bar progress and service positions use the same units; a position or
                    // duration of -1 shows as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    String timeElapsed;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeElapsed = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        timeElapsed = "0:00";
                    }

                    setCurrentTime(timeElapsed);

                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The once-a-second progress loop starts only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only a user drag seeks, and only while the service plays this list; the
                        // elapsed label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Reached only when the service holds this list, so the pause button may show.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the current list with setLoadedPlaylist and asks the manager to save it to
     * Audio340031_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.SAVE", null, this, Audio340031_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340031_playlist.json");

        Audio340031_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * A controls color of -1 keeps the controls background as it is. The theme color goes to
     * applyThemeColors, where -1 means the toolbar theme's text color.
     */
    @Override
	protected final void applyColors(int controlsThemeColor, int themeColor) {

		// if using alternate controls color

        if (controlsThemeColor != -1) {
			// change controls theme color

			controlsColor = controlsThemeColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(themeColor);
	}

    /**
     * Builds a row's context menu. The group id carries the action and the item id carries the row
     * position, which onContextItemSelected reads back. Rows outside the playlist get no entries,
     * and a null item gets a generic title and no track info entry.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// set title

				contextMenu.setHeaderTitle(item.title);

				// add options

				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// set title

				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio, as startSetRingtone does.
			if (ringtoneMenuEnabled && canUseRingtone()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
     * A negative index is ignored; any other index starts that row through playTrack.
     */
    @Override
	public final void onItemClick(int selectedIndex) {
		if (selectedIndex < 0) {
			return;
		}

		playTrack(selectedIndex);

        String eventName = getEventName();
        String eventLabel = getString(R.string.Audio340031_activity_title);

	}

    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio340031_activity_title);
	}

    @Override
	protected final boolean shouldShowAds() {
		return appHelper.isAllowed(this, "none");
	}

    @Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * After the base class refresh, the banner is reloaded into contentAdLayout.
     */
    @Override
	public final void refreshAds() {
		super.refreshAds();

		// attach ad manager to contentAdLayout

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);
	}

    /**
     * Request code 50 is the return from the write-settings screen that requestWriteSettings
     * opened. Once the grant is present, the stored request moves on to the storage permission
     * step; without it, the pending pair is dropped. All codes also reach the base class.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    checkWritePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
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
     * Handles the transport and mode buttons. With a service, play hands the local list over and
     * plays its selected row, while pause and stop go to the service whatever list it holds. Prev
     * and next move the service when it plays this list and otherwise only move the local
     * selection.
     */
    @Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, the service is asked to play index 0.
                    int selectedIndex = 0;

                    // start playing the selected file

                    if (playlist != null) {
                        selectedIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", selectedIndex);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getEventName();
                    String eventLabel = getString(R.string.Audio340031_activity_title);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Only the local selection changes; the rows are redrawn to show it and
                    // nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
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
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode, and shows a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                switch (repeatMode) {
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

    /**
     * Runs a row's context action. The group id names the action and the item id is the row. Any
     * group not listed goes to the base class, and every listed group returns true whether or not
     * it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

	    // get selected item index

        int selectedItemIndex = item.getItemId();

        // -1 belongs to no row, so the item goes to the base class.
        if (selectedItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6 : // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (audioItem != null) {
						// do we have track data or use metadata?

						boolean useExtractor = audioItem.type.isLiveStream();

						// Track info: the row's item becomes pendingItem and progress dialog 3
						// opens; onPrepareDialog then chooses the fetch task from the item's type.
						pendingItem = null;

						if (useExtractor) {
							pendingItem = audioItem;
							showDialog(3);
						} else {
							// load data

							pendingItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

            // Setting a sound takes two grants: the system write-settings permission, then storage
            // permission. Without the first, requestWriteSettings asks for it and onActivityResult
            // resumes; with it, checkWritePermissionAndSet runs at once. Codes 1, 3 and 2 match
            // the ringtone, alarm and notification groups.
            case 1 : // set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionAndSet(1, selectedItemIndex);
                    } else {
                        requestWriteSettings(1, selectedItemIndex);
                    }
                }
                break;

            case 3 : // set alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionAndSet(3, selectedItemIndex);
                    } else {
                        requestWriteSettings(3, selectedItemIndex);
                    }
                }
                break;

            case 2 : // set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionAndSet(2, selectedItemIndex);
                    } else {
                        requestWriteSettings(2, selectedItemIndex);
                    }
                }
                break;

			// Share: the row's describeTrack text, or listening_to with the app name when that
			// text is empty, goes out as plain text in an ACTION_SEND intent; a missing playlist
			// or item shows a toast instead.
			case 4 : // share
				if (shareMenuEnabled) {
					Intent intent = null;

                    int toastText = 0;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
                            toastText = R.string.error_could_not_get_selected_item;
                        }
					} else {
                        toastText = R.string.error_no_playlist;
                    }

                    if (intent != null) {
						startActivity(intent);
					} else {
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
				}
				break;

            // Seek to beginning: for the service's current row, the player seeks to 0. When the
            // cache service is bound, the cached progress for the row's URI is reset to 0 in both
            // cases, and the rows are redrawn.
            case 18 : // seek to beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean seekCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);

                    boolean updateItem = false;

                    if (seekCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        updateItem = true;

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);

                            updateItem = true;
                        }
                    }

                    if (updateItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            // Both play groups start the row through playTrack.
            case 14 :
            case 15 : // play
                playTrack(selectedItemIndex);

                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio340031_activity_title);

                return true;

            // Pause and stop act only on the row the service is playing from this list; for any
            // other row nothing is sent.
            case 16 : // pause
                if ((audioService != null) && (playlist != null)){
                    boolean updatePlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);

                    if (updatePlayer) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;

            case 17 : // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean updatePlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);

                    if (updatePlayer) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;

            // The download groups skip items that are not downloadable or are live streams. With
            // the cache service bound, the call goes to it directly; otherwise an intent to
            // AudioCacheService carries the URI and an AUTOPLAY flag, which is true here and false
            // for a plain download.
            case 11 : // download and play
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(selectedItemIndex);

                    boolean doWork = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                    if (doWork) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false,true);
                        } else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);

                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio340031_activity_title);
                    }
                }
                break;

            case 12 : // download
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(selectedItemIndex);

                    boolean doWork = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                    if (doWork) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, false);

                            return true;
                        } else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);

                            startService(intent);

                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent route for it.
            case 13 : // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(selectedItemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19 : // delete cached file
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(selectedItemIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);

                            return true;
                        } else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);

                            startService(intent);

                            return true;
                        }
                    }
                }
                break;

			default :
				return super.onContextItemSelected(item);
		}

		return true;
	}

    /**
     * Builds the screen and the first list. The controls stub is inflated before the buttons are
     * looked up, the saved state is read before the playlist's cache age is chosen, and colors are
     * applied last, once every control exists.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio340031_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The music_controls layout replaces the stub; if inflation gives no view, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // init theme id

        if (themeId == -1) {
            // The theme id is read once; share text uses it to name the app.
            themeId = ThemeColors.getThemeId(this);
        }

        boolean hadPendingItem = false;

        // check savedInstanceState

		if (savedInstanceState != null) {
			// Restores the dialog flag, the last failed URL, any unfinished fetch, the dialog
			// texts, the title and the menu flags saved by onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			hadPendingItem = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A saved title is written back to the title view before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // No refresh-triggered playback is pending after creation.
        pendingRefresh = false;

        // A new load or build starts only when the playlist manager is idle; otherwise
        // PlaylistManagerReceiver gets its result when the manager broadcasts it.
        if (!Audio340031_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if needs expansion

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340031_track_types, R.array.Audio340031_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // get cached version

                long cacheTimeZero = hadPendingItem || showingTrackInfo ? 0L : 86400000L;

                // The cache age is 0 when an info fetch or the info dialog was in progress before
                // the restart, and 86400000 ms (24 hours) otherwise.
                loadPlaylist(cacheTimeZero);
            } else {
                // load playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A list that is not expandable is built at once from the four resource arrays and
                // shown, with no round trip to the manager.
                expander.id = "Audio340031/playlist_817945_548182_340031";
                expander = expander.fromResources(this, R.array.Audio340031_track_files, R.array.Audio340031_track_titles, R.array.Audio340031_track_descriptions, R.array.Audio340031_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // With no saved state, the expandable flag is recomputed; otherwise the restored flags
            // are kept.
            if (savedInstanceState == null) {
                // check if needs expansion

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340031_track_types, R.array.Audio340031_track_files);

                needRefreshAction = playlistExpandable;
            }

            // if playlist is expandable check if we're expanding

            if (Audio340031_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the refresh progress view, deferred until the
                // menu exists.
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);

        // get current screen rotation

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while details
     * load. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog resultDialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case 2 : {
                // inflate layout

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // create dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        );

                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed.
                resultDialog = builder.create();
                break;
            }

            case 3 : {
                // create dialog

                ProgressDialog dialog = new ProgressDialog(this);

                // configure dialog

                dialog.setMessage(getString(R.string.getting_track_info));
                // Only a spinner is shown, with no progress value.
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running fetch, clears pendingItem so the fetch
                            // is not saved and restarted, and removes the dialog so the next
                            // request builds a fresh one; with no task running, the dialog simply
                            // closes.
                            if (infoTask != null) {
                                infoTask.cancel(true);

                                infoTask = null;
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    }
                );

                resultDialog = dialog;
                break;
            }

            default : {
                // assume base class will handle

                resultDialog = super.onCreateDialog(id);
            }
        }

        return resultDialog;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a progress view asked for earlier starts now that the item
     * exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// inflate menu items defined in XML

		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure share option

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished info fetch and drops the service reference; onStop has already
		// unbound the services.
		if (infoTask != null) {
			infoTask.cancel(true);

			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

    /**
     * Items not handled here, including the two shuffle items, which leave handled false, are also
     * passed to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // No jump to the current track is made; a toast shows no_current_track.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Refresh saves the list position, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh : // refresh playlist
                // save current position

                savePosition();

                // expand and save playlist

                expandPlaylist();

                // write log

                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio340031_activity_title);

                handled = true;
                break;

            // The share text prefers the service: its now-playing text, unless that is the
            // no_track string, followed by the item's URI for a remote item. With no loaded track,
            // the local current item is described instead, and an empty result falls back to
            // listening_to with the app name.
            case R.id.share : // send intent with audio info
            {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // For now-playing text P and remote URI U, the message is listening_to(P), a
                    // space, then U; with no usable text it is U alone.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        message = describeTrack(audioItem);
                    } else {
                        message = "";
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
            }

            handled = true;
            break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
	}

    /**
     * Each time the activity pauses, it saves the first fully visible row and the list's playback
     * state and current index.
     */
    @Override
	protected void onPause() {
		super.onPause();

        savePosition();

		configChanging = false;
	}

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, the title always shows, and each
     * later section appears only with a non-empty field. For dialog 3, the fetch for pendingItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2 : {
            // Filled only while the dialog should be showing and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                // populate dialog

                // title

                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String titleText;
                    // A null or empty title shows track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    text.setText(titleText);
                }

                // artist

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View ruler = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section follows one rule: a non-empty field makes heading, rule and text
                // visible with the text set, and otherwise all three are GONE, so no empty heading
                // remains. setTrackInfo blanks artist, album and year, so those sections stay
                // hidden after it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // album

                heading = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);

                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // year

                heading = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);

                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // shoutcast

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // description

                heading = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);

                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it is set
                        // after the text has been laid out and the view has content to scroll
                        // through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

            break;
        }

        case 3 : {
            // requestedItem is kept so that the fallback runnable below can still be given it
            // after pendingItem is cleared.
            final AudioItem requestedItem = pendingItem;

            // With no item, the else branch reports the error; otherwise the fetch depends on the
            // item type.
            if (requestedItem != null) {
                // Live streams query the stream server through StreamInfoTask; other items go to
                // AssetInfoTask or FileInfoTask.
                if (requestedItem.type.isLiveStream()) {
                    // A live stream whose URL equals lastFailedUrl is not queried again; the dialog
                    // opens with only the item's own title and description.
                    if (hasNewUrl(requestedItem.uri)) {
                        pendingItem = requestedItem;

                        // The listener receives the stream details for requestedItem. infoTask is
                        // set before execute so the progress dialog's cancel handler can stop it.
                        StreamInfoTask.DownloadListener listener = new Audio340031DownloadListener(this, requestedItem);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                        infoTask = streamInfoTask;

                        streamInfoTask.execute(requestedItem.uri);
                    } else {
                        // A stream that failed before gets an empty result, so the dialog opens
                        // with the item's own title and description.
                        fetchTrackInfo(requestedItem, DownloadResult.empty());
                    }
                } else {
                    pendingItem = requestedItem;

                    TrackInfoListener listener = new Audio340031TrackInfoListener(this, requestedItem);

                    // Assets are opened through an AssetFileDescriptor under the playlist's
                    // folder: folder "f" with uri "a.mp3" opens "f/a.mp3", and a null or empty
                    // folder uses the uri as it is.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        infoTask = assetInfoTask;

                        try {
                            String fileName = requestedItem.uri;

                            String directoryName = playlist != null ? playlist.folder : null;

                            if ((directoryName != null) && !"".equals(directoryName)) {
                                fileName = directoryName + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch: the state is cleared
                            // and Audio340031ShowTrackInfoRunnable is posted with the item.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                Runnable task = new Audio340031ShowTrackInfoRunnable(this, requestedItem);

                                handler.post(task);
                            }
                        }
                    } else {
                        // Any other item goes to FileInfoTask by its uri.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);

                        infoTask = fileInfoTask;

                        fileInfoTask.execute(requestedItem.uri);
                    }
                }
            } else {
                // With no item to describe, the progress dialog is removed and
                // unable_to_get_track_info is shown.
                if ((handler != null)) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }

            break;
        }

        default : {
            break;
        }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
     * prepared; any repeat mode without its own case checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null) {
                MenuItem item;

                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);

        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null) {
                MenuItem item;

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK :
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS :
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF :
                    default :
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkWritePermissionAndSet. A grant sets the matching sound
     * for pendingTrackIndex, and a denial does nothing. The pending pair is cleared afterwards on
     * every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable list, ads resume and the manager's last
     * status decides what to redo: after an expansion it expands again, and after a save it
     * reloads the file, accepting a copy up to 24 hours old. Any other status leaves the list as
     * it is.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// resume ads

			AdManager.resume();

            PlaylistStatus status = Audio340031_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                long cacheTimeZero = 86400000L;

                loadPlaylist(cacheTimeZero);
            }
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        // configChanging is set here and cleared in onPause.
        configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Stores the dialog and fetch state that onCreate reads back. The scroll offset is taken from
     * the live view only while the info dialog is showing; otherwise the key is left out and
     * onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		if (pendingItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		outBundle.putString("LastBad7Html", lastFailedUrl);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save track info scroll position

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
	}

    /**
     * Binds the audio service once, binds the cache service on every start, and registers the
     * three receivers that are not registered yet; onStop undoes each step. The final
     * updatePlayerUi runs before either connection callback and uses whatever audioService holds
     * at that moment.
     */
    @Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// bind to service

			bindRequested = true;

			// The START intent with PLAYER_TYPE 0 is used for binding, and BIND_AUTO_CREATE
			// creates the service when needed.
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// This bind has no guard and is matched by the unguarded unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are kept in fields so onStop unregisters exactly the instances registered
		// here, and the null checks stop a repeated onStart from registering twice.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio340031.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
	}

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, stops blinking, unregisters the
     * receivers and forgets cached views so they are found again after the next start.
     */
    @Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio340031_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

		// bindRequested also covers a bind whose connection has not arrived yet, so that bind is
		// still undone.
		if (serviceBound || bindRequested) {
			this.unbindService(audioConnection);

			serviceBound = false;
			bindRequested = false;
		}

        // onServiceConnected starts blinking again if the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
		this.unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cleared so the next updatePlayerUi and setTrackTitle look the views up again; a null
        // trackTitleView also lets updatePlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
	protected void onUserLeaveHint() {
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
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, reapply the
     * saved modes, sync the service, and refresh the rows, icons and cache state. NOT_LOADED falls
     * back to building from resources, and ERROR stops the refresh view only for an expansion
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the list being replaced, and in that case the new list is handed to it
                // afterwards.
                boolean pendingPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read from preferences first, so the loaded list takes the current
                // user choices whatever modes it was saved with.
                Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio340031_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // restore some aspects of the playlist

                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // The service gets the new list, with its current track's position carried
                    // over where it can be found.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio340031.this;
                        cacheSyncTask.execute();
                    }

                    // The icons are redrawn from preferences, and the list is then saved back
                    // through the manager.
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    // update cached list

                    savePlaylist();

                    // A service with no list, or with the old one, gets the new list and a reset
                    // trackIndex.
                    if (pendingPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this list restarts the blinking elapsed time.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // build playlist from resources

                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like LOADED, except that the list is not saved here and the player
                // controls are not refreshed; the refresh progress view stops afterwards even when
                // no list came back.
                boolean pendingPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio340031_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // restore some aspects of the playlist

                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio340031.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (pendingPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws on any other text.
                String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error changes the screen, by stopping the refresh
                        // view; load and save errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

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
     * Keeps the controls in step with AudioService broadcasts, but only while the service holds
     * this activity's list; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name. Only Paused, Stopped, Preparing and Playing
                // change the controls, and every state ends with a redraw of the rows.
                String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                int playerType = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows the play button and a steady
                    // time label, and blanks the title unless it already reads no_track.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing takes the title from the service and shows the pause button before
                    // audio starts; the seek bar and time reset to zero.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Playing lets updatePlayerUi reload duration, position and title and restart
                    // the once-a-second progress loop.
                    case Playing :
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; SEEK_POSITION defaults
                // to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);

                    setCurrentTime(time);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                String extra = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Text that arrives while the service is
                // stopped becomes a blank title unless the current title is no_track.
                if ((extra == null) || (extra.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    text = extra;

                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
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
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
	}

    /**
     * Reconciles cache entries with the settings and the playback state in the background. It
     * reads the owner's playlist and services once at the start, walks the items until cancelled,
     * and returns whether any entry changed, so onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields through it.
         */
        Audio340031 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;

            if ((playlist != null) && (cacheService != null)) {
                // get some frequently used value

                boolean keepCache = CacheSettings.isCacheEnabled();
                // Both cache settings are read once per pass.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // serviceHasPlaylist decides whether live playback states are written. With
                    // another list in the service, currentItem is AudioItem.empty() and every
                    // PLAYING or STREAMING entry is set to STOPPED.
                    boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentItem = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();

                    // isCancelled is checked for each item, so onStop or a new list ends the loop
                    // early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                // update saved state

                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while caching is enabled and
                                    // its file exists at getItemPath; otherwise the flag is
                                    // cleared.
                                    boolean doSave = keepCache;

                                    if (doSave) {
                                        doSave = (cacheService != null) && (path != null) && (path.length() > 0)
                                                && new File(cacheService.getItemPath(path)).exists();
                                    }

                                    if (!doSave) {
                                        cacheService.setItemSaved(path, false);

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED entry for a downloadable item
                                // that is not a live stream starts downloading without autoplay.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // it's queued for download

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // start download

                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item goes back to STOPPED.
                                    if (!serviceHasPlaylist || !isCurrentItem) {
                                        // set state to stopped

                                        cacheService.setItemState(path, CacheItem.CacheState.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // The current item then takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves its entry as it was.
                            if (serviceHasPlaylist) {
                                // are we playing this track?

                                if (isCurrentItem) {
                                    // what state are we in?

                                    if (audioService.isPlaying()) {

                                        // set state to playing or streaming

                                        cacheService.setItemState(path, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                        updated = true;
                                    } else if (audioService.isPaused()) {
                                        // set state to paused

                                        cacheService.setItemState(path, CacheItem.CacheState.PAUSED);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the saved flags are checked and playback
                    // states stay as they are.
                    int itemCount = playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                // update saved state

                                if (cacheItem.saved) {
                                    boolean doSave = keepCache;

                                    if (doSave) {
                                        doSave = (cacheService != null) && (path != null) && (path.length() > 0)
                                                && new File(cacheService.getItemPath(path)).exists();
                                    }

                                    if (!doSave) {
                                        cacheService.setItemSaved(path, false);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object intent) {
            Boolean result = (Boolean)intent;

            // Runs on the main thread; a cancelled pass, or one that changed nothing, skips the
            // redraw.
            if (!isCancelled() && result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
