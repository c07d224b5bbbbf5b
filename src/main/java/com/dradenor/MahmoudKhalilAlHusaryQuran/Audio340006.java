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

public class Audio340006 extends AndromoActivity implements View.OnClickListener,
                PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener {

    /**
     * Background color for the music controls bar; applyColors sets it only when it is given a
     * value other than -1, so a -1 call leaves both this field and the bar's color as they were.
     */
    private int listBackgroundColor;

    // For receiving broadcasts from the playback service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true when cacheConnection reports the service connected, and back to false on
     * disconnect and in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Cache service taken from the binder in cacheConnection; null before the first connection and
     * after onStop. Context-menu download and delete actions call it directly when it is non-null
     * and fall back to sending an intent to the same service otherwise.
     */
    private AudioCacheService audioCacheService;

    // For receiving broadcasts from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered,
     * which is what onStart tests before creating and registering a new one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one policy object is shared by every instance of this activity; shouldShowAds
     * asks it with the placement name "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it once from ThemeColors,
     * and the share actions use it to pick the application name for the generic share text.
     */
    int themeId = -1;
    /**
     * At most one task is started from cacheConnection, and only when this is null; the playlist
     * receiver cancels and replaces it after each load or expansion, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // In case we need to rotate the screen or otherwise destroy the activity, retain info about
    // a shoutcast station or MP3 file we are getting information on.
    private View trackInfoView;
    /**
     * Managed dialog id for the track details dialog built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * background fetch of track details.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Vertical scroll offset of the description scroll view, read from the live dialog in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for a freshly fetched item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the details dialog shows; each one is written to the
     * instance state under its own key and read back in onCreate, so a recreated dialog can be
     * refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the details dialog is meant to be visible; it is set before showDialog and
     * cleared by the OK button or a cancel. onCreate restores it, and a true value also makes the
     * playlist load request use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; it is saved as a parcelable under "GettingTrackInfo",
     * and a non-null value when the progress dialog is prepared is what starts a fetch task for
     * it.
     */
    AudioItem pendingInfoItem;

    /**
     * Background task fetching details for pendingInfoItem; showTrackInfo clears it when results
     * arrive, and a cancel of the progress dialog or onDestroy cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in hasNewUrl. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager; it selects the load-from-file path in onCreate, the file save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or playback service connection starts track 0 and clears it;
     * onCreate resets it to false and no shown code sets it to true.
     */
    private boolean pendingExpand;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean activityPaused;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader serviceRequest;

    // Layout
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager of the recycler; savePlaylistState reads the first fully visible row
     * from it and refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh spinner
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is found. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists, where
     * a refresh re-expands the list, and it survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    // Controls that must be updated dynamically
    private SeekBar seekBar;
    /**
     * Cached title view; onStop and playTrackAt set it back to null, which makes the next
     * setTrackTitle look it up again and makes updateSeekBarUi refill the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText; also the view the blink timer hides and shows while
     * playback is paused.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * The play and pause buttons are toggled so only one is visible; both are looked up lazily
     * when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Saved status message, so we don't clear it unnecessarily
    private String statusText;

    // Pending request while waiting for the write settings or write storage permission
    private int pendingPermissionType = -1;
    /**
     * Playlist index waiting for a permission result; -1 means no request is pending, and it is
     * always cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Displayed playlist. It is replaced by the manager's loaded or expanded list, and by the
     * service's own instance when the service already holds the same tracks, so the adapter and
     * the service can share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast instance reused by showToast; each call replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * shuffleColor is the tint for active controls and repeatColor the tint for inactive mode
     * indicators; both start at the same fixed value and applyThemeColors replaces them from the
     * theme or from the foreground color.
     */
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;

    // For communicating with the playback service
    private AudioService audioService;
    /**
     * audioServiceBound is true once playbackConnection has the service; audioServiceBinding is
     * true from the bindService call onward. onStart binds only when both are false, and onStop
     * unbinds when either is true and then resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag decides whether the matching group is added to a row's context menu and whether
     * onContextItemSelected acts on that group; the ringtone item also needs telephony.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Show the Share action in the action bar
    private boolean shareActionEnabled = true;

    // Time display blinking
    private boolean blinkOn = false;
    /**
     * Created when the activity object is built, so it posts to the main thread's queue;
     * background fetch callbacks use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 means no background color was supplied. The foreground color is passed on in every
        // case, and applyThemeColors treats -1 as a request to derive the tint from the toolbar
        // theme.
        if (backgroundColor != -1) {
            listBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(listBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // dropped here so playTrackAt is not called with them.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getString(R.string.Audio340006_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340006_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static policy whether ads may show for this activity with the placement
        // name "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the banner is reloaded into the contentAdLayout container of
        // this screen.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds share text from an item as title, then any of artist, album and year in parentheses
     * joined by ", ", then the uri for remote items, all wrapped by R.string.listening_to.
     * Example: title "T", artist "A", no album, year "Y", remote uri "u" gives "T (A, Y) u" before
     * wrapping. An item without a title uses its uri alone, and a null item or one with neither
     * yields "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of the three fields is non-empty,
            // and the nested branches put ", " only between fields that are present, so "T" with
            // only an album "B" becomes "T (B)".
            if (haveArtist || haveAlbum || haveYear) {
                // There is metadata
                nowPlaying = nowPlaying + " (";
                if (haveArtist) {
                    nowPlaying = nowPlaying + artist;
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + ", " + album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                } else {
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlaying = nowPlaying + year;
                        }
                    }
                }
                nowPlaying = nowPlaying + ")";
            }
            // Remote items get their uri appended after a space so the shared text carries a link
            // to the stream or file.
            if (audioItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }
                nowPlaying = nowPlaying + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        // A non-empty text is passed through R.string.listening_to. An empty one stays "", so the
        // callers fall back to the generic text.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. The result is
     * read back through getCurrentPlaylist when PLAYLIST_EXPANDED arrives in
     * PlaylistManagerReceiver, which also hides the spinner started here; SAVE_AFTER_EXPANDING
     * asks the manager to write the result to the same JSON file that requestPlaylistLoad reads.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio340006_PlaylistManager.class);

        // The skeleton playlist carries the id, the saved shuffle and repeat modes and the owner
        // class, so the expanded list keeps the user's modes and identifies this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340006/playlist_817945_548182_340006";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton is stored in the manager's static slot before the EXPAND intent is sent,
        // and the receiver later reads the finished list back from that same slot.
        Audio340006_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array resource ids are passed by number, so the arrays must keep matching
        // positions: entry i of files, titles, descriptions and types describes one track.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340006_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340006_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340006_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340006_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340006_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        showRefreshSpinner();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * manager answers with PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or with
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist. onCreate and onRestart pass 86400000 ms,
     * that is 24 × 60 × 60 × 1000, or one day; onCreate passes 0 when track details were showing
     * or wanted.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.LOAD", null,
                this, Audio340006_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340006_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist into the recycler, creating the adapter the first time and
     * swapping its playlist afterwards, then scrolls to the row saved by savePlaylistState and
     * finally handles a pending auto-play.
     */
    private void refreshList() {

        // Called from onCreate and from the playlist receiver; returns quietly if the recycler is
        // not set up yet.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio340006));
        } else {
            // Update it with the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved yet the default 0 scrolls to the top row.
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // A pending auto-play starts track 0 only when the service is stopped, or paused on a
        // different playlist; a paused service on this same playlist, or any playing service, is
        // left alone. The flag is cleared either way so it fires at most once.
        if (pendingExpand && playlist != null && audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean isPlayingCurrentPlaylist = playlist.isSameAs(activePlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                playTrackAt(0);
            }
            pendingExpand = false;
        }
    }

    /**
     * Called by the fetch listeners, which may run off the UI thread. The fetch state is cleared
     * at once, and the dialog work is posted to the handler so views and managed dialogs are only
     * touched on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Must remove dialog so restore works correctly
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The extra block is built only for a non-null result that is not the
                    // reference returned by DownloadResult.empty(); onPrepareDialog passes that
                    // empty result when it skips the download.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String currentSong = result.getSongTitle();
                        // The current song from the stream goes after a blank line: item title "T"
                        // and song "S" give "T", separator, separator, "S".
                        if (currentSong.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + currentSong;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = getString(result.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // No shoutcast info, so just show the title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // only the title, the stream block and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top instead of at an offset kept
                    // from an earlier dialog.
                    trackInfoScrollY = 0;

                    // Must set this before showing the dialog so restore works correctly
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The result of the check is not used here.
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the existing drawable with shuffleColor; SEQUENTIAL and any other value
     * also reset the drawable to the shuffle icon and use the inactive repeatColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed playlist, to the service's active playlist when
     * bound, to the indicator and to the saved preferences, then shows toastText if any. The
     * options menu passes null, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        // Update playlist and service if we are active
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list right away; switching to SEQUENTIAL only
            // stores the mode and leaves the order to the Playlist class.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the active playlist unless it already matches the displayed one
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }

        // Update indicator so the user knows at a glance
        updateShuffleIndicator(shuffleMode);

        // Save state in the preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        // The mode is stored by enum name under "PLAYLIST_MODE", which loadShuffleMode reads back
        // with valueOf; commit writes synchronously before the method returns.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are drawn in the active shuffleColor, with ONE_TRACK using the
     * repeat-one icon; OFF and any other value use the plain repeat icon in the inactive
     * repeatColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service is told first through setRepeatMode, then the
     * displayed playlist, the indicator and the "REPEAT_MODE" preference are updated, and a toast
     * is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator so the user knows at a glance
        updateRepeatIndicator(repeatMode);

        // Save state in the preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel message dialog. Both buttons call the same listener, which tells them
     * apart by the which argument, and a back press or outside touch goes to cancelListener
     * instead, so callers must clear their pending state in both places.
     */
    private void showConfirmDialog(final String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is true and the service's playlist is this
     * activity's; playback of another list leaves the play button visible here, so the user can
     * start this list instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide play button while we are playing
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show pause button while we are playing
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastFailedUrl. onPrepareDialog uses it so that a live
     * stream whose uri matches is shown without a new download.
     */
    private boolean hasNewUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Records type and index first because the rationale dialog and onRequestPermissionsResult
     * read them later. Type 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as
     * the context-menu groups and the permission request codes, so onRequestPermissionsResult can
     * map a request code back to a sound type.
     */
    private void checkStoragePermissionAndSet(final int type, final int trackNum) {
        pendingPermissionType = type;
        pendingTrackIndex = trackNum;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports that an explanation
            // should be shown; in the other case the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the app needs the permission before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The permission result callback finishes setting the sound
                                        ActivityCompat.requestPermissions(Audio340006.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The permission result callback finishes setting the sound
                ActivityCompat.requestPermissions(Audio340006.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // With the permission already held the sound is set at once; a type outside 1 to 3
                // reaches none of the cases and only clears the pending state.
                case 1:
                    setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No pending permission request
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that trackIndex is
     * valid, that the item is not a live stream and that ringtones go only to devices with
     * telephony, then starts SetRingtoneService with the item, the playlist folder and the sound
     * type. Each failed check shows a long toast and returns; an out-of-range index reports that
     * the selected item could not be read.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony also returns true when no TelephonyManager is available, so
                    // only a device reporting PHONE_TYPE_NONE is refused here.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. setAsSound receives only the three types from the permission
     * paths.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Before API 23 no runtime check is made and the result is true, so the sound actions go
     * straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Didn't need permission prior to M
            return true;
        }
    }

    /**
     * Stores the pending request, then asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues with the
     * storage step; Cancel or a dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNum) {

        // We will need these once we get the write settings permission
        pendingPermissionType = type;
        pendingTrackIndex = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes only from requestWriteSettingsPermission. The pending values are not in
        // the saved instance state, so after recreation they are back at -1 and nothing more
        // happens; the result is also passed on to the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the view up only on first use, or after it was cleared, then sets the text if the view
     * exists.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Picks the two control tints and applies them. A color of -1 derives shuffleColor from the
     * toolbar theme's text color, any other value is used directly, and repeatColor becomes the
     * theme's secondary text color for that tint when a toolbar theme exists, else equals
     * shuffleColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Derive the color from the toolbar theme
            int overflowThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve; shuffleColor then keeps its
            // current value.
            if (overflowThemeId != 0) {
                Context textColor = ThemeUtils.getThemedContext(Audio340006.this, overflowThemeId);
                shuffleColor = ThemeUtils.getTextColor(textColor);
            }
        } else {
            shuffleColor = color;
        }
        // Starting repeatColor equal to shuffleColor means that without a toolbar theme the active
        // and inactive indicators share one color.
        repeatColor = shuffleColor;

        int overflowThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (overflowThemeId != 0) {
            Context textColor = ThemeUtils.getThemedContext(Audio340006.this, overflowThemeId);
            repeatColor = ThemeUtils.getSecondaryTextColor(textColor, shuffleColor);
        }

        // Play, pause, previous and next buttons, the title and both time texts take shuffleColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start in the inactive color; updateModeIndicators later recolors
        // the active ones from the saved modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first; the lookups below need the content layout to be in place.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340006_activity_title);

        // Inflate the music controls
        final ViewStub controlsStub = ((ViewStub) findViewById(R.id.music_controls));
        // The controls layout is inflated into the stub; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout, which applyColors uses for music_controls. A null
        // result hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control that exists is routed to this activity's onClick, which tells them apart by
        // view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; unlike the controls it is not null-checked before
        // use.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once; a value other than -1 is kept.
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // Restore the saved state
        boolean trackInfoWanted;
        // trackInfoWanted is true when the details dialog was showing or a details fetch was
        // pending, so it stays true after recreation even if the dialog was still on its progress
        // step.
        if (savedInstanceState != null) {

            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoWanted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last status line is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restoring playlistExpandable matters for the busy branch below, which only
            // recomputes it on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWanted = false;
        }

        // Request playlist load or expansion
        pendingExpand = false;
        // When the manager is already loading or expanding, for example after recreation, no new
        // request is sent; the pending broadcast will deliver the list to the newly registered
        // receiver.
        if (!Audio340006_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340006_track_types, R.array.Audio340006_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds; it becomes 0 when track details are to be restored.
                long minimumAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoWanted) {
                    minimumAgeMillis = 0L;
                }
                requestPlaylistLoad(minimumAgeMillis);
            } else {
                // Create playlist in memory from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340006/playlist_817945_548182_340006";
                expander = expander.fromResources(this,
                        R.array.Audio340006_track_files, R.array.Audio340006_track_titles,
                        R.array.Audio340006_track_descriptions, R.array.Audio340006_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // We are still loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340006_track_types, R.array.Audio340006_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while the list is being expanded, not during a plain load.
            if (Audio340006_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window manager.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands the displayed playlist to the service and sends its play action with the
        // playlist's current index, or 0 without a playlist; PLAYER_TYPE 0 is the same type
        // onStart binds with. Nothing happens until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getString(R.string.Audio340006_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // This toast is a new local one rather than the shared field, so it does not
                    // replace text shown by showToast.
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Swap between sequential and shuffle mode
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, repeat one and repeat all
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows
            // its own toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled with interruption and the service reference dropped;
        // unbinding and receiver cleanup were already done in onStop.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // The first fully visible row and the playlist state are written each time the activity
        // pauses, so refreshList can restore them.
        super.onPause();

        // Save the last displayed index
        savePlaylistState();

        activityPaused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change before the base
        // class builds the retained object.
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Keys written here are the ones onCreate reads back; changing one side without the other
        // loses that value on recreation.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; its presence alone makes onCreate treat the
        // details as wanted.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog; when the dialog is not showing no key is
        // written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        // The player type comes from the preferences at each start.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second binding while one is active or pending. The START action and
        // PLAYER_TYPE 0 go with the bind intent, and playbackConnection sets audioServiceBound
        // when the service answers.
        if ((!audioServiceBound && !audioServiceBinding)) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive messages from the playback service
        if (audioServiceReceiver == null) {
            // One receiver handles all five playback broadcasts; the null check keeps it from
            // being registered twice between onStart and onStop.
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            // Broadcasts must match both an action and the default category to reach these
            // receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService are received, though SetRingtoneReceiver takes no
            // action on them.
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The five playlist manager broadcasts, including errors, go to one receiver that
            // installs lists and manages the spinner.
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects the seek bar cannot be enabled; playbackConnection calls
        // this again once the binding completes.
        updateSeekBarUi();
    }

    @Override
    protected void onStop() {

        // Teardown mirrors onStart: save, cancel the sync task, unbind both services, unregister
        // the three receivers, then drop cached views.
        super.onStop();

        // Expandable lists are written back to their JSON file unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio340006_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelling stops the sync loops at their next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Blinking stops and the time text is made visible again so it is not left hidden while
        // stopped.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // With the reference gone, context-menu download and delete actions fall back to intents
        // until the next connection.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks both views up again, which also makes updateSeekBarUi
        // refill the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a recreated menu does not show a stale spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's playback state name
     * and current index. When no row is fully visible the position is RecyclerView.NO_POSITION
     * (-1), which becomes 0 so refreshList restores the top.
     */
    private void savePlaylistState() {
        // Save the last displayed index for when the list is recreated
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                // Start at top
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu decides the value returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item gets the row position as its item id and a group number naming the action,
        // which onContextItemSelected reads back: 6 details, 1 ringtone, 2 notification, 3 alarm,
        // 4 share. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Details are offered only for a non-null item; a null item gets the generic
                // header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs both its flag and a device with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing this dialog starts the fetch, and cancelling it stops the fetch.
                ProgressDialog progressDialog = new ProgressDialog(Audio340006.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog, rather than only dismissing it, keeps a later
                        // showDialog from reusing this instance and lets onPrepareDialog run with
                        // a new fetch.
                        if (infoTask != null) {
                            // Stop the thread
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // Must remove dialog so restore works correctly
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, so the details are filled from the fields
        // each time, including after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty or null title shows the "no title" text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    String text;
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, artist, album, year, stream block and description, is
                    // shown with its heading and divider only when its text is non-empty;
                    // otherwise all three views are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        text = trackInfoArtist;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        text = trackInfoAlbum;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        text = trackInfoYear;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        text = trackInfoShoutcast;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        text = trackInfoDescription;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the current pass, when the description text is in place in the
                            // scroll view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A pending item starts a fetch. Without one, for example when the dialog is
                // prepared again after the fetch was cleared, a failure runnable is posted
                // instead.
                if (pendingInfoItem != null) {

                    final AudioItem audioItem = pendingInfoItem;

                    // A live stream whose uri equals lastFailedUrl skips the download and shows
                    // the details from the empty result.
                    if (audioItem.type.isLiveStream() && !hasNewUrl(audioItem.uri)) {
                        // Show the track info without downloading new stream info
                        showTrackInfo(audioItem, DownloadResult.empty());
                    } else {

                        // Get track info on a background thread
                        // Stream, asset and file items each use their own task type and listener.
                        if (audioItem.type.isLiveStream()) {
                            // pendingInfoItem is set again so a recreation during the fetch saves
                            // it and restarts the fetch.
                            pendingInfoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamDownloadListener(this, audioItem));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {

                            pendingInfoItem = audioItem;
                            // Asset items are read through an asset file descriptor; other
                            // non-stream items go by uri to FileInfoTask.
                            if (audioItem.isAsset()) {

                                AssetInfoTask assetTask = new AssetInfoTask(new Audio340006TrackInfoListener(this, audioItem));
                                infoTask = assetTask;
                                try {
                                    // Asset files may be stored in the playlist folder
                                    String uri = audioItem.uri;
                                    // A non-empty playlist folder is prefixed: folder "f" and uri
                                    // "a.mp3" open the asset "f/a.mp3".
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                        uri = folder + "/" + uri;
                                    }
                                    // openFd throws IOException for a missing asset. The catch
                                    // below then clears the fetch and shows the item alone.
                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                                } catch (IOException e) {
                                    // The trace is printed and the fetch state cleared so the
                                    // item's own details are shown without metadata.
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingInfoItem = null;

                                    // Show on UI thread
                                    if (handler != null) {
                                        handler.post(new Audio340006ShowTrackInfoRunnable(this, audioItem));
                                    }
                                }

                            } else {
                                FileInfoTask filetask = new FileInfoTask(new Audio340006TrackInfoListener(this, audioItem));
                                infoTask = filetask;
                                filetask.execute(new String[]{audioItem.uri});
                            }
                        }
                    }
                } else {
                    // The failure runnable is posted so it runs after the current dialog
                    // preparation finishes.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        // handled stays false for the two shuffle items, so they are also passed to the base
        // class; the repeat items are handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stop sends the service's stop action when bound and counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved before expansion replaces the list, so refreshList can
            // restore it afterwards.
            case R.id.refresh:
                // Save the last displayed index
                savePlaylistState();
                // Expand the playlist again
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio340006_activity_title);
                handled = true;
                break;
            // With a track in the service the text comes from the service's now-playing text,
            // skipped when it equals the no-track text, plus the uri for a remote item. Otherwise
            // it is built from the playlist's current item, and an empty result falls back to the
            // application name.
            case R.id.share:
                // Share the currently playing track
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String broadcastText = audioService.getNowPlayingText();
                    if (broadcastText != null && broadcastText.length() > 0) {
                        if (!broadcastText.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, broadcastText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                // The generic text names the entry picked by themeId.
                if (nowPlaying.length() == 0) {
                    // Give something generic
                    nowPlaying = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateItemContextMenu; -1 marks items that
        // belong to the base class.
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 check write-settings access first; when it is missing the request is
            // parked and finished in onActivityResult, then the storage step runs.
            case 1:
                // Make this the current ringtone
                if (ringtoneMenuEnabled) {
                    // On API 23+ the write settings permission is needed before the storage permission
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, menuItemId);
                    } else {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                break;
            case 2:
                // Make this the notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, menuItemId);
                    } else {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                break;
            case 3:
                // Make this the alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, menuItemId);
                    } else {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                break;
            // Share uses buildNowPlayingText with the same generic fallback as the options menu,
            // and starts the send intent only when one was built.
            case 4:
                // Share this track
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                // Give something generic
                                nowPlaying = getString(R.string.listening_to,
                                        ThemeColors.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            // Details: storing the item and showing the progress dialog starts the fetch in
            // onPrepareDialog.
            case 6:
                // View the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads and then plays, group 12 only downloads; both skip live streams
            // and items that are not downloadable. The third downloadFile argument, and the
            // AUTOPLAY extra in the intent fallback, carry the difference.
            case 11:
                // Download the selected item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getString(R.string.Audio340006_activity_title);
                    }
                }
                break;
            case 12:
                // Download the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                // Cancel downloading of the selected item
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start playback of the row through playTrackAt.
            case 14:
            case 15:
                // Play the selected track
                playTrackAt(menuItemId);
                analyticsEventName();
                getString(R.string.Audio340006_activity_title);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16:
                // Pause the selected item if it is playing
                if (audioService != null && playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop the selected item if it is playing
                if (audioService != null && playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of the active playlist the player seeks to 0 and the cached
            // progress is cleared; for any other row only the cached progress is cleared, which
            // needs the bound cache service. The list redraws only when something changed.
            case 18:
                // Reset the position of the selected item
                if (audioService != null && playlist != null) {
                    boolean somethingChanged = false;
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // Set position to zero
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        }
                        somethingChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        somethingChanged = true;
                    }
                    if (somethingChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file goes through the bound service when connected, otherwise
            // through a DELETE intent with the item's uri.
            case 19:
                // Delete this item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types set by checkStoragePermissionAndSet. A
        // cancelled request delivers empty arrays, which the length check treats as a denial.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Done with permission request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: the ad manager resumes, a manager status
        // of EXPANDED leads to a new expansion and SAVED to a load with a one-day maximum age;
        // other statuses do nothing.
        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Audio340006_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode in the submenu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Set the active item in the repeat mode submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Start the playback service on the given track
    private void playTrackAt(int trackIndex) {

        // The displayed current index moves even if playback cannot start, so the list shows the
        // selection.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; playback needs both an item at that position and a
        // connected service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Set to null because this may have changed
            trackTitleView = null;

            // When the service is not bound the same play intent is used to bind it, and the seek
            // bar is updated later by playbackConnection instead of here.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarUi();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused by later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshSpinner() {
        // With the refresh item present the spinner layout replaces its icon; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Show it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the item's icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        // The enum name is read with SEQUENTIAL as default, so a value is found whenever the
        // preferences object exists; a stored name that is not an enum constant makes valueOf
        // throw IllegalArgumentException. The playlist, service and default fallbacks apply only
        // when no preferences object was returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the displayed playlist, the service, or the default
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

    private Playlist.RepeatMode loadRepeatMode() {
        // Same scheme as loadShuffleMode with "REPEAT_MODE" and OFF as default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the displayed playlist, the service, or the default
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

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false, for
        // example on a tablet without a phone radio.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when the service or the displayed playlist is missing; otherwise isSameAs decides.
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            isPlayingCurrentPlaylist = playlist.isSameAs(activePlaylist);
        }
        return isPlayingCurrentPlaylist;
    }

    private void updateSeekBarUi() {

        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is enabled only while the service is on this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress and seekTo use the same units
                    // as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the cached title view is
                    // null, that is after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    // -1 means no position is known; the bar goes to 0 and the time reads "0:00".
                    // A known position of 65000 gives TimeFormatter.format(65000) for the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // The first update is scheduled one second later, and seekUpdater keeps
                    // rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        // Keep the position updated while playing
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code arrives with
                        // fromUser false and does not seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs on the UI thread through postDelayed and reschedules itself every 1000 ms while the
     * service is playing. It stops when the service reports not playing, when the service
     * reference is null, or when onStop has cleared seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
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

                    // Keep updating only while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick of the timer flips the current time between visible and invisible; blinkOn starts
     * false, so the first tick hides the text. startBlinking runs it while paused, stopBlinking
     * ends it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens until the time view has been looked up; then the timer stops and the
        // text is left visible.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Unlike updateSeekBarUi, this reuses a cached seek bar and looks it up only when the
        // field is null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are redrawn from the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Bring the given playlist in line with the one the service is playing and hand it to the service
    private void syncWithActivePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's active playlist
        // already matches the displayed one, only the playback state is copied before the
        // hand-over. When it differs but isSameAs the new list, the current track is carried over.
        // An active playlist of a different list returns early so the service keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The active list's current index is used when its item there is the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by item, then by uri; for example a track at index 3 in the old list
                    // found at index 5 in the new one gives 5.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem activeTrackItem = audioService.getCurrentItem();
                        if (activeTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(activeTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // play icons.
                newPlaylist.playbackState = audioService.getState();
            }
            // Push the changes to the service
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is what gets saved across recreation and what the Stopped handling compares
        // with the no-track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void savePlaylistFile() {

        // Saves the displayed playlist to the JSON file through the manager; the list is placed in
        // the manager's static slot before the SAVE intent is sent.
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.SAVE", null, this,
                Audio340006_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340006_playlist.json");

        Audio340006_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Runs off the UI thread on copies of the activity's playlist and both services, read once at
     * the start. The activity field must be set before execute, or doInBackground throws. onStop
     * cancels the task, and the loops check isCancelled() on every item.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, both
         * services and the recycler through it.
         */
        Audio340006 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache state of each playlist item in line with the files and the player

            Playlist currentPlaylist = activity.playlist;
            // Set whenever a cache entry is changed, so onPostExecute knows whether the list must
            // redraw.
            boolean somethingChanged = false;

            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && cacheService != null) {
                // When caching is disabled the file check is skipped, so every entry still marked
                // saved is reset: saved true with checkCacheFiles false makes the condition true
                // and setItemSaved(uri, false) runs.
                boolean checkCacheFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different list, each item is compared with the
                    // empty item, and the state changes below also test isPlayingCurrentPlaylist.
                    AudioItem currentPlaylistAudioItem = isPlayingCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(currentPlaylistAudioItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Re-sync saved state against the saved file
                                if (cacheItem.saved && !(checkCacheFiles && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
                                    cacheService.setItemSaved(uri, false);
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream items are started without autoplay.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrentPlaylist || !isPlayingItem)) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current item in this list is reset to stopped.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                            // The item the service is playing takes STREAMING or PLAYING from the
                            // service, or PAUSED when paused; any other service state skips the
                            // item and leaves its entry as it was.
                            if (isPlayingCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are checked against the
                    // files.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)
                                    && cacheService.getItem(uri).saved
                                    && !(checkCacheFiles && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
                                cacheService.setItemSaved(uri, false);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task uses raw Object parameters and results.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;
            // The list redraws only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Produces "audio_event" by lowercasing the activity type and adding the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the playback service's broadcasts while the activity is started, and ignores every
     * broadcast unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handle broadcasts from the playback service
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The state extra holds the enum name, which valueOf turns back into a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Playing refreshes the whole seek bar, which also starts the position
                    // updates, and shows the pause button.
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Reset the seek bar and clear the title
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // zeroes the position before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Update play icon on each track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text while the service is
                // stopped is cleared to "", unless the title already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Clear it while stopped unless it is already the "no track" text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // Display the error in the status line
                String errorMessage = intent.getStringExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes the service from the binder's reference, updates the controls, then reconciles
     * playlists: when the service already holds the same tracks the activity adopts that instance;
     * when the service holds none or an empty list it receives the activity's list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updateSeekBarUi();

            // A service already paused on this playlist resumes the blinking time display.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Give the service our playlist, or take the service's if it has the same tracks
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSameAs(activePlaylist)) {
                        // Sharing the service's object means shuffles and index moves made by
                        // either side are seen by both.
                        playlist = activePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts track 0 once the service is available.
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service loads this activity's cache file and a sync task
            // is started if none is running.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio340006_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340006.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping serviceRequest alongside the flag leaves no request tied to the lost
            // connection.
            cacheServiceBound = false;
            serviceRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Handle broadcasts from the cache service
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; neither action leads to any
     * work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do after the sound was set
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here
            }
        }
    }

    /**
     * Handles the playlist manager's answers. Loaded and expanded lists replace the displayed one,
     * keep the saved modes, are aligned with the service, redrawn, cache-synced and, when the
     * service was on the old list or had none, handed to the service. A failed load starts
     * expansion, and an expansion error only removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: true when the service exists and holds
                // either no playlist or one that isSameAs the old displayed list. A null service
                // gives false, so the setPlaylist call further down is never reached without a
                // service.
                boolean isPlayingCurrentPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingCurrentPlaylist = false;
                }

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio340006_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithActivePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (audioCacheService != null) {
                        // The running sync task read the old list, so it is cancelled and a new
                        // one started on the new list; without a cache service the connection
                        // starts one later.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340006.this;
                        cacheSyncTask.execute();
                    }

                    updateModeIndicators();

                    // The loaded list, with its current modes and sync result, is written back to
                    // the JSON file.
                    savePlaylistFile();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBarUi();
                    // Blinking resumes when the service is paused on this newly installed list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand a new list
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingCurrentPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingCurrentPlaylist = false;
                }

                // Keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The same steps as for a loaded list except the file save and the seek bar
                // refresh; the manager saves expanded lists itself when asked by
                // SAVE_AFTER_EXPANDING.
                Playlist expandedPlaylist = Audio340006_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithActivePlaylist(playlist);

                    refreshList();
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340006.this;
                        cacheSyncTask.execute();
                    }

                    updateModeIndicators();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist is removed even when no expanded list was
                // available.
                hideRefreshSpinner();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs a
                    // reaction here, because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Remove the spinner
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
