/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending Intents to a
 * bound AudioService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio340002_PlaylistManager, which answers LOAD,
 * EXPAND and SAVE requests with broadcasts handled by PlaylistManagerReceiver. Service broadcasts
 * reach AudioServiceReceiver, which updates the seek bar, buttons and title only while the service
 * holds this activity's playlist. Shuffle and repeat modes live in a shared preferences file, and
 * CacheSyncTask keeps a bound AudioCacheService's per-item flags in step with the files on disk.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio340002 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean adsEnabled = true;
    /**
     * One policy object is shared by every instance of the activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdPolicy interstitialHelper = new AndromoActivity.AdPolicy();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////// Analytics and Error-Reporting Functions ///////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event" by lowercasing the activity type text and adding a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last primary color given to applyColors; it is only replaced when that color is not -1.
     */
    private int listBackgroundColor;

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {

        // -1 stands for no primary color, so the music controls keep their current background.
        if (primaryColor != -1) {
            listBackgroundColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(listBackgroundColor);
            }
        }

        // The secondary color, or -1, goes to applyThemeColors, which on -1 takes the button tint
        // from the toolbar theme instead.
        applyThemeColors(secondaryColor);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////// Other Display Elements and Menu Support ///////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    int themeIndex = -1;
    /**
     * Text last shown as the track title by setTrackTitle. It is saved across recreation under
     * STATUS_TEXT and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    @Override
    protected final String getActivityTitle() {

        return getString(R.string.Audio340002_activity_title);

    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed or not by the shared policy object, so every instance of this screen
        // gives the same answer for the same policy state.
        return interstitialHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same contentAdLayout that onCreate fills, after the
        // superclass has refreshed its own ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private MenuItem refreshMenuItem;
    /**
     * progressStarted records that a refresh spinner was asked for before the refresh menu item
     * existed, and onCreateOptionsMenu replays it. needRefresh keeps the refresh item in the menu,
     * which is only wanted for expandable playlists.
     */
    private boolean progressStarted, needRefresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuShown starts true, so the share item is forced into the action bar with its
        // share icon; when false the item is removed from the menu.
        if (shareMenuShown) {

            // set up Share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // remove Share menu item
            menu.removeItem(R.id.share);
        }

        // check if playlist is expandable
        if (needRefresh) {
            // save reference to refresh menu item
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu was built is shown now; showRefreshMenu clears
            // progressStarted once the action view is set on the item.
            if (this.progressStarted) {
                showRefreshMenu();
            }
        } else {

            // remove unneeded menu item
            this.refreshMenuItem = null;
            // Without an expandable playlist there is nothing to refresh, and a null
            // refreshMenuItem makes later spinner requests only set progressStarted.
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        // Cases that leave handled false pass the item on to the superclass at the end, so it can
        // still act on ids this switch does not fully consume.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // create playlist and load tracks
                savePlaybackState();

                // The list position is saved first, then the manager is asked to rebuild the
                // playlist from resources; the new list arrives later through the
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio340002_activity_title);

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Set Repeat mode to all selected tracks
                handled = false;
                // Repeat choices apply only when a playlist exists; without one, handled stays
                // false and the superclass receives the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Turn off looping (repeating)
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set Repeat mode to one track
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {

                // generate text to share
                String nowPlayingText = "";
                // The service's own track is preferred: its now-playing title wrapped in
                // listening_to, plus the uri for a remote item, joined by a single space, for
                // example the title text followed by " " and the stream address.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty text means nothing describable is playing, so the app name from
                // ThemeColors fills the listening_to string instead.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeIndex))
                        : nowPlayingText;

                final String URL_TEXT_TYPE = "text/plain";
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(URL_TEXT_TYPE);
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Turn off shuffling (randomizing)
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Set shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop playing track
                if (this.audioService != null) {
                    // The stop request is a started-service Intent whose action string and target
                    // class both come from the bound service itself, so the Intent always matches
                    // that service.
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the radio items in both submenus follow changes made
        // with the shuffle and repeat indicator buttons.
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // get menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {

            SubMenu menuList = shuffleMenuItem.getSubMenu();
            if (menuList != null) {

                shuffleMode = this.loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" radio item.
                int shuffleRadioButtonId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleRadioButton = menuList.findItem(shuffleRadioButtonId);
                if (shuffleRadioButton != null) {
                    shuffleRadioButton.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {

            SubMenu menuList = repeatMenuItem.getSubMenu();
            if (menuList != null) {

                repeatMode = this.loadRepeatMode();
                // Starts at the off item so a repeat mode not listed below still checks off.
                int repeatRadioButtonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatRadioButtonId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatRadioButtonId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatRadioButton = menuList.findItem(repeatRadioButtonId);
                if (repeatRadioButton != null) {
                    repeatRadioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Playlist UI Functions /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (0 > position) {
            return;
        }

        // play selected track
        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio340002_activity_title);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        // Hands the whole list to the service and asks it to start at the list's current index, or
        // 0 without a list; PLAYER_TYPE 0 matches the value used when binding in onStart. Nothing
        // happens until the service is bound.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getString(R.string.Audio340002_activity_title);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service already holds this playlist the step is left to the service;
            // otherwise only the list's own current index moves and the rows redraw, without
            // starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null,
                        this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the stored mode
            // rather than the playlist's field, and toasts the new mode.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // the new mode each time.
            switch (loadRepeatMode()) {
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

    private void loadPlaylist(long maxAge) {

        // Asks the manager service to read the saved JSON playlist; maxAge is in milliseconds, and
        // callers pass 86400000 (one day) or 0. The answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.LOAD",
                null, this, Audio340002_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340002_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {

        // Only the file name travels in the Intent; the playlist itself is handed over through the
        // manager's static setCurrentPlaylist, so it must be set before the service handles SAVE.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.SAVE",
                null, this, Audio340002_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340002_playlist.json");
        Audio340002_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    private void savePlaybackState() {

        // Writes, to the activity's own preferences, the first fully visible row and, when a
        // playlist exists, its playback state name and current index; refreshList reads listIndex
        // back to scroll. Without a layout manager nothing is stored.
        if (this.layoutManager != null) {

            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the list will
            // reopen at the top.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                // save playback state
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                if (preferencesEditor != null) {

                    // current position in list
                    preferencesEditor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        preferencesEditor.putString("playerState", this.playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause returns
                    // and before a later refreshList reads them.
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Tints for the control buttons and texts; applyThemeColors overwrites both from the theme or
     * from a given color.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

    private void refreshList() {

        // Binds the current playlist to the list: the first call creates the adapter, later calls
        // only swap its playlist. It then scrolls to the saved row and handles a pending refresh.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {

            // The row layout id is specific to this screen, and the three listener arguments are
            // all this activity.
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_audio340002));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prefsListIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // The saved row defaults to 0, so a first run shows the top of the list.
                this.layoutManager.scrollToPosition(prefsListIndex);
            }
        }

        // A pending refresh is handled once, when the playlist and the service are both present;
        // refreshPending is then cleared so later calls do not restart playback.
        if (this.refreshPending && this.playlist != null && this.audioService != null) {

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

            // play first track
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }

            this.refreshPending = false;
        }
    }

    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            // Replaces the refresh icon with the progress layout. If the menu is not built yet,
            // progressStarted remembers the request for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressStarted = false;
        } else {
            this.progressStarted = true;
        }
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        // progressStarted is cleared even when no menu item exists, so a spinner cancelled before
        // the menu is built is not shown later.
        this.progressStarted = false;
    }

    private void expandPlaylist() {

        // Builds an empty placeholder playlist with the same id string as the one built in
        // onCreate and the current shuffle and repeat modes, publishes it through
        // setCurrentPlaylist, then sends EXPAND with the four resource array ids so the manager
        // fills the list and saves it afterwards.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio340002_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340002/playlist_817945_548182_340002";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        // The owner class name ties the list to this activity class.
        expander.ownerClassName = this.getClass().getName();

        Audio340002_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340002_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340002_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340002_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340002_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340002_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED, which hides the spinner started just below; an
        // ERROR_EXPANDING status hides it too.
        startService(intent);

        // manage UI
        showRefreshMenu();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Main Activity Lifecycle Methods ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and title state after recreation, then
        // either builds the playlist at once or asks the manager for it. Services and receivers
        // are attached later, in onStart.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340002_activity_title);

        // set up PlaybackUI UI
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is replaced by the controls layout; with NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as click listener.
        ImageButton playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            this.playButton = playButton;
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            this.pauseButton = pauseButton;
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up RecyclerView for playlist items
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeIndex is only looked up once; it is later used to read the app name for share
        // texts.
        if (this.themeIndex == -1) {
            this.themeIndex = ThemeColors.getThemeId(this);
        }

        // set when the track info dialog was showing or being prepared
        boolean trackInfoPending;

        // Restores the track info dialog state. A pending item alone, even with SHOWING_TRACK_INFO
        // false, counts as track info in progress, which changes the maximum playlist age asked
        // for below.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                // A saved title is shown again right away, before the service is bound.
                this.setTrackTitle(this.statusText);
            }

            // Spinner and refresh flags are restored so the menu built after recreation shows the
            // same refresh state.
            this.progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);

        } else {
            trackInfoPending = false;
        }

        // No refresh is pending at start; refreshList and onServiceConnected only start track 0
        // when this is true.
        this.refreshPending = false;

        // If the manager is not busy, an expandable playlist is requested from it and arrives by
        // broadcast, while a fixed one is built at once from the four resource arrays. If the
        // manager is still working, nothing new is requested.
        if (!Audio340002_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340002_track_types, R.array.Audio340002_track_files);

            if (this.playlistExpandable) {

                this.needRefresh = true;

                // While track info is showing or being fetched, maxAge 0 is passed instead of one
                // day (86400000 ms).
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340002/playlist_817945_548182_340002";
                expander =
                        expander.fromResources(this,
                                R.array.Audio340002_track_files,
                                R.array.Audio340002_track_titles,
                                R.array.Audio340002_track_descriptions,
                                R.array.Audio340002_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // The directly built list gets the same id, source, modes and owner as the
                // placeholder in expandPlaylist.
                this.playlist = expander.build();
                refreshList();
            }
        } else {

            // After recreation the flags already came from the bundle; only a fresh start has to
            // work them out here.
            if (savedInstanceState == null) {

                // playlist can be expanded if all the files and other resource arrays exist
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio340002_track_types, R.array.Audio340002_track_files);
                // playlist needs to refresh if first time and expandable
                this.needRefresh = this.playlistExpandable;
            }

            // display action bar refresh animation
            if (Audio340002_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Set the desired audio stream to be controlled by the volume control keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // banner ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // get our current device orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display.getRotation gives one of the Surface.ROTATION_ constants, kept in
            // displayRotation.
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Uses the older managed dialogs: TRACK_INFO_DIALOG wraps a freshly inflated info view
        // kept in trackInfoView for onPrepareDialog, and GET_TRACK_INFO_DIALOG is an indeterminate
        // progress dialog shown while details are fetched.
        switch (id) {

            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling both clear showingTrackInfo, so
                                // onSaveInstanceState no longer marks the dialog as open.
                                Audio340002.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio340002.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait interrupts the running fetch, forgets the item and
                        // removes the managed dialog, so a later request builds a new progress
                        // dialog.
                        if (Audio340002.this.infoTask != null) {
                            Audio340002.this.infoTask.cancel(true);
                            Audio340002.this.infoTask = null;
                            Audio340002.this.pendingItem = null;
                            Audio340002.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {

            // The info view is filled from the trackInfo fields each time the dialog is shown; a
            // missing view or a cleared showingTrackInfo leaves it as it was.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        this.trackInfoShoutcast);

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description block follows the same show-or-hide rule as showInfoSection,
                // with one extra step that restores its scroll position.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio340002.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GET_TRACK_INFO_DIALOG) {

            // Starts the background fetch that suits the pending item; each path stores its task
            // in infoTask so cancelling the progress dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {

                // Live streams fetch metadata only when the uri differs from lastFailedUrl; otherwise
                // the dialog opens at once with empty metadata. A null uri counts as not new.
                if (item.type.isLiveStream()) {

                    if (isNewStreamUri(item.uri)) {
                        this.pendingItem = item;
                        // The listener is built for this item, so the result it receives is tied
                        // to the item that was asked for.
                        StreamInfoTask.DownloadListener streamListener = new Audio340002DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    // DownloadResult.empty() makes fillStreamTrackInfo show only the item's title
                    // and description.
                    showStreamInfo(item, DownloadResult.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener fileListener = new Audio340002TrackInfoListener(this, item);

                // Asset items are read through a file descriptor from the APK; any other
                // non-stream item is passed to FileInfoTask by its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "audio" and
                        // file "a.mp3" give "audio/a.mp3", while a null or empty folder uses the
                        // file name alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset and also for one stored
                        // compressed; the catch then clears the fetch state and posts a runnable
                        // for the same item instead.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio340002ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch, for example after a cancelled fetch: the progress dialog closes
            // itself and the failure is told.
            if (this.handler != null) {
                this.handler.post(new Audio340002TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows heading, divider and text together when value has text, otherwise hides all three with
     * GONE so they take no space. Any view missing from the layout is skipped; trackInfoView must
     * already be inflated.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String value) {

        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {

        // onPause runs before the activity can be stopped or destroyed, so the list position is
        // saved on every way out of the screen.
        super.onPause();

        savePlaybackState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item being fetched is kept as a Parcelable, so onCreate can see that a fetch was
        // under way.
        if (this.pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, this.lastFailedUrl);

        // preserve track info dialog info
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll position is read live from the dialog only while it is open; otherwise
        // TRACK_INFO_SCROLL_Y is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // All six info strings are saved even when null, so a recreated dialog shows the same
        // details without fetching again.
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        // save action bar refresh animation state
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressStarted);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);

        // save Now Playing info
        outState.putString(STATUS_TEXT, this.statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onStart() {

        // Binds both services and registers the three receivers, each guarded so a repeated
        // onStart does not register twice; onStop undoes each step. updateSeekBar at the end
        // redraws from the service if it is already bound.
        super.onStart();

        // The player type is read each time the screen becomes visible.
        this.podcastMode = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind again.
        if (!this.serviceBound && !this.bindRequested) {

            // bind to Audio Service
            this.bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioServiceConnection
            // then stores it in audioService.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            // CATEGORY_DEFAULT is added because an Intent only matches a filter that lists every
            // category the Intent carries.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results are received while visible; the receiver leaves both outcomes without
        // UI changes.
        if (this.ringtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls at once if the service is already bound; otherwise the seek bar
        // stays disabled until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving, so
        // the list reloads next time without expanding again.
        if (this.playlistExpandable) {
            if (!Audio340002_PlaylistManager.isSaving(this)) {
                // save playlist
                savePlaylist();
            }
        }

        // stop sync task
        if (this.cacheSyncTask != null) {
            // cancel(true) stops the sync loop at its next isCancelled check, and onPostExecute
            // then skips its redraw.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbind from Audio Service
        if (this.serviceBound || this.bindRequested) {
            // unbindService is also called when only a bind was requested, since bindService
            // registered the connection either way.
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The blink timer is stopped and the time text left visible, so it is not hidden when the
        // screen comes back.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache service is dropped here, so later row actions go through started-service
        // Intents until it is bound again.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // unregister this application's receivers
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; updateSeekBar looks
        // the seek bar up on every call anyway.
        this.titleView = null;
        this.seekBar = null;

        // Clears progressStarted too, so a spinner is not replayed by the next
        // onCreateOptionsMenu.
        hideRefreshMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status rebuilds the
        // list, SAVED reloads it with the one-day limit, and any other status leaves the current
        // list.
        if (this.playlistExpandable) {

            AdManager.resume();

            PlaylistStatus playlistStatus = Audio340002_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // create playlist and load tracks
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load playlist
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) keeps the task's onPostExecute from running, so the fetch does not update
        // this destroyed activity's dialogs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Menu Processing ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track position as its item id, which onContextItemSelected reads
        // back. Invalid rows get no menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = this.playlist.getItem(position);
        if (selectedItem != null) {

            // set menu header to the selected title
            menu.setHeaderTitle(selectedItem.title);

            // add selection for getting track info
            final int MENU_GROUP_ID = 6;
            menu.add(MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {

            // set up menu header
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio; setAsSound checks this
        // again before starting the service.
        if (this.ringtoneAllowed && hasPhoneRadio()) {
            // add menu item for setting the track as the default ringtone
            final int MENU_GROUP_ID = 1;
            menu.add(MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationAllowed) {
            // add menu item for setting the track as the default notification sound
            final int MENU_GROUP_ID = 2;
            menu.add(MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmAllowed) {
            // add menu item for setting the track as the default alarm sound
            final int MENU_GROUP_ID = 3;
            menu.add(MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareAllowed) {
            // add menu item for sharing the track
            final int MENU_GROUP_ID = 4;
            menu.add(MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position and the group id the action; groups 11 to 19 cover
        // caching and playback actions on a row.
        int trackPosition = menuItem.getItemId();
        if (trackPosition != -1) {

            switch (menuItem.getGroupId()) {
                case 1: // Ringtone
                    if (this.ringtoneAllowed) {
                        // Setting a system sound needs write-settings access first; without it the
                        // user is sent to the system screen and the request resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_PERMISSIONS_REQUEST, trackPosition);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, trackPosition);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(NOTIFICATION_PERMISSIONS_REQUEST, trackPosition);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackPosition);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(ALARM_PERMISSIONS_REQUEST, trackPosition);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, trackPosition);
                        }
                    }
                    break;

                case 4: // Share
                    if (this.shareAllowed) {

                        Intent share = null;
                        int errorStringResource;
                        if (this.playlist != null) {

                            AudioItem trackItem = this.playlist.getItem(trackPosition);
                            if (trackItem != null) {
                                // A row whose item has neither title nor uri gives "", so the app
                                // name fills listening_to instead.
                                String shareText = buildNowPlayingText(trackItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getAppName(this, this.themeIndex));
                                }

                                final String URL_TEXT_TYPE = "text/plain";
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType(URL_TEXT_TYPE);
                                share.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                errorStringResource = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStringResource, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorStringResource = R.string.error_no_playlist;
                            Toast.makeText(this, errorStringResource, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6: // Track Info
                    if (this.playlist != null) {

                        AudioItem audioItem = this.playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            // pendingItem is read by onPrepareDialog, which starts the fetch once
                            // the progress dialog is shown.
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11: // Download with Autoplay
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackPosition);
                        // Only downloadable, non-stream items go to the cache. A bound cache
                        // service is called directly; otherwise the service is started with a
                        // DOWNLOAD Intent carrying the uri and AUTOPLAY true, matching the third
                        // argument of downloadFile.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // download file into cache
                            if (this.audioCacheService != null) {

                                this.audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {

                                // start Audio Cache Service
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio340002_activity_title);
                        }
                    }
                    break;

                case 12: // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackPosition);
                        // Same as the case above, but AUTOPLAY is false both in the direct call
                        // and in the Intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // download file into cache
                            if (this.audioCacheService != null) {

                                this.audioCacheService.downloadFile(audioItem.uri, false, false);
                            } else {

                                // start Audio Cache Service
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Stop download
                    // A download can only be stopped through a bound cache service; without one
                    // nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // stop downloading file
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    // Groups 14 and 15 both play the row, with the same steps as a tap on it.
                    playTrack(trackPosition);
                    getAnalyticsEventName();
                    getString(R.string.Audio340002_activity_title);
                    break;

                case 16: // Pause
                    // Pause and stop act only on the row the service is playing from this list;
                    // for any other row nothing is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackPosition)) {

                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackPosition)) {

                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // Rewind
                    if (this.audioService != null && this.playlist != null) {
                        // If the row is the service's current track, playback also seeks to 0. In
                        // both branches the cached progress for the row is reset to 0 and the rows
                        // redraw; without a bound cache service a non-current row is left
                        // unchanged.
                        boolean playlistSelected = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackPosition);

                        boolean listChanged = false;
                        if (playlistSelected) {

                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                            }

                            listChanged = true;

                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);

                            listChanged = true;
                        }

                        if (listChanged) {
                            // refresh UI
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackPosition);
                        if (audioItem != null) {

                            // With a bound cache service the file is deleted directly; otherwise a
                            // DELETE Intent with the uri starts the service to do it.
                            if (this.audioCacheService != null) {

                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {

                                // start Audio Cache Service
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group returns true; unknown groups already went to the superclass.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {

        // The request code and row are kept in pendingRequestCode and pendingRequestType, so
        // onActivityResult can resume after the settings screen; declining or cancelling resets
        // both to -1.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackPosition;

        // confirm permission request
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        switch (id) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own write-settings switch.
                                intent.setData(Uri.parse("package:" + "com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio340002.this.pendingRequestCode = -1;
                                Audio340002.this.pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Audio340002.this.pendingRequestCode = -1;
                        Audio340002.this.pendingRequestType = -1;
                    }
                });
    }

    private void requestStorageAndSetSound(final int requestCode, final int trackPosition) {

        // With storage access already granted the sound is set at once and the pending fields
        // cleared; otherwise the system request's answer arrives in onRequestPermissionsResult
        // with the same request code.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // confirm permission request
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                switch (id) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed and still
                                        // holds the code stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio340002.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio340002.this.pendingRequestCode = -1;
                                        Audio340002.this.pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                Audio340002.this.pendingRequestCode = -1;
                                Audio340002.this.pendingRequestType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // write to external storage using permission
            switch (requestCode) {

                // Request codes 1 to 3 map to the three RingtoneManager types; any other code sets
                // nothing and only clears the pending fields.
                case RINGTONE_PERMISSIONS_REQUEST:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSIONS_REQUEST:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSIONS_REQUEST:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setAsSound(int trackPosition, int ringtoneType) {

        // Checks in order: mounted storage, a playlist, a valid row, a non-stream item and, for
        // ringtones, a phone radio, toasting at the first that fails. Only then is
        // SetRingtoneService started with the item, the playlist folder and the RingtoneManager
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {

                if (this.playlist.isValidIndex(trackPosition)) {
                    audioItem = this.playlist.getItem(trackPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        // Notification and alarm sounds may be set without a phone radio; only the
                        // ringtone type is refused then.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only the first grant result is checked, since each request here asks for
        // WRITE_EXTERNAL_STORAGE alone; the row comes from pendingRequestType.
        switch (requestCode) {

            case RINGTONE_PERMISSIONS_REQUEST:
                // An empty grantResults array means the request was interrupted, so no sound is
                // set.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after any result, including codes handed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not used; canWriteSettings is checked again, and with access the
        // saved request goes back through requestStorageAndSetSound, which may still ask for
        // storage access.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {

            // check if permission was granted so it can proceed
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    // restore request
                    requestStorageAndSetSound(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {

                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private String soundTypeName(int ringtoneType) {

        int stringResourceId;
        // Maps a RingtoneManager type to its label for the toasts; any other type throws
        // IllegalArgumentException, so callers pass only the three types used by setAsSound.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResourceId);
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////// Android Activity Lifecycle Broadcast Receivers /////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. LOADED and EXPANDED both take the manager's current
         * playlist, reapply the stored modes, sync it with the service and redraw; NOT_LOADED
         * starts an expansion instead, and only ERROR_EXPANDING changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get intent action
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // update playlist from database
                AudioService service = Audio340002.this.audioService;
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one matching the old list, so the service is moved to the new
                // list only if it was not playing some other playlist.
                boolean sameAsAudioServicePlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSameAs(Audio340002.this.playlist));

                // The stored modes override whatever modes the saved or rebuilt list carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio340002_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio340002.this.playlist = newPlaylist;
                    Audio340002.this.playlist.repeatMode = repeatMode;
                    Audio340002.this.playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the service while trying to keep the playing track's
                    // position in it.
                    setPlaylistToAudioService(Audio340002.this.playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        // Any running sync is cancelled and a new one started, so cache flags are
                        // checked against the new item list.
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340002.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list, now holding the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (sameAsAudioServicePlaylist) {
                        Audio340002.this.audioService.setPlaylist(Audio340002.this.playlist);
                        Audio340002.this.audioService.trackIndex = 0;
                    }

                    // Redraws the seek bar now that the service may hold this list, which makes
                    // isPlayingPlaylist true.
                    updateSeekBar();

                    // blink current time if in Paused state
                    if (Audio340002.this.audioService != null && isPlayingPlaylist()
                            && Audio340002.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // no playlist yet, so expand existing placeholder list
                expandPlaylist();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // update playlist
                AudioService service = Audio340002.this.audioService;
                boolean sameAsAudioServicePlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSameAs(Audio340002.this.playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio340002_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio340002.this.playlist = newPlaylist;
                    Audio340002.this.playlist.repeatMode = repeatMode;
                    Audio340002.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistToAudioService(Audio340002.this.playlist);

                    // Same steps as for LOADED, except that the list is not saved here, because
                    // EXPAND was sent with SAVE_AFTER_EXPANDING.
                    refreshList();
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340002.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (sameAsAudioServicePlaylist) {
                        Audio340002.this.audioService.setPlaylist(Audio340002.this.playlist);
                        Audio340002.this.audioService.trackIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist is hidden even when the manager gave no
                // playlist.
                hideRefreshMenu();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.ERROR".equals(action)) {

                String playlistStatusString =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {

                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }

            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get intent action
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // sound is set by the service
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// Audio Playback Functions ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored while the service is not playing this activity's playlist, so
         * another playlist's playback does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get intent action
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {

                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {

                // get new playback state from Audio Service
                String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing:
                        // get audio item title
                        if (Audio340002.this.audioService != null) {
                            // While preparing, the title comes from the service, pause is shown,
                            // blinking stops and the position resets to 0:00.
                            setTrackTitle(Audio340002.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (Audio340002.this.seekBar != null) {
                            Audio340002.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // clear the title
                        if (Audio340002.this.statusText != null &&
                                !Audio340002.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar sets the new duration and posts the first one-second tick
                        // of seekBarUpdater.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        // Pause shows the play button and starts blinking the current time until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);

                        // blink current time
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update adapter
                RecyclerView.Adapter adapter = Audio340002.this.recyclerView.getAdapter();
                // Redraws every row so row indicators follow the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {

                if (Audio340002.this.seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar's max, which
                    // updateSeekBar sets from the duration.
                    int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    Audio340002.this.seekBar.setProgress(seekPosition);

                    String currentTimeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeString);
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title is
                // blanked instead, unless no_track is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (Audio340002.this.audioService != null
                        && Audio340002.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio340002.this.statusText != null
                        && !Audio340002.this.statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {

                // show error in playlist title
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                // Errors replace the title text, so they stay visible until the next title change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time view is made visible after stopping, since the timer may have left it INVISIBLE
        // mid-blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Resets position and time text even when the seek bar cannot be found.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Shows exactly one of play and pause: pause only when playing is true and the service
        // holds this playlist, so another playlist's playback still shows play here.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackPosition) {

        // Moves the list's current index first, so the row shows as selected even when the service
        // is not bound.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is fetched through the adapter; without an adapter or an item for the row,
        // nothing is sent to the service.
        AudioItem selectedItem = playlistAdapter != null ?
                (AudioItem) playlistAdapter.getItem(trackPosition) :
                null;

        if (selectedItem != null && audioService != null) {

            // The service receives this playlist before the play Intent, so TRACK_INDEX refers to
            // a row of this list.
            audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // clear old binding
            this.titleView = null;

            // If the service is not yet marked bound, the same Intent is used to bind, and the
            // seek bar waits for onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes position and time text once, then reposts itself every 1000 ms while the service
     * is playing; a stop or pause ends the chain after the next tick.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (Audio340002.this.seekBar != null) {

                int currentPositionMsecs;
                String currentTimeString;
                currentPositionMsecs = audioService.getPosition();
                // -1 means the service has no position; the bar is set to -1, which SeekBar clamps
                // to its minimum of 0, and the time reads 0:00.
                if (currentPositionMsecs != -1) {

                    Audio340002.this.seekBar.setProgress(currentPositionMsecs);

                    currentTimeString = TimeFormatter.format(currentPositionMsecs);
                    setCurrentTimeText(currentTimeString);

                } else {

                    Audio340002.this.seekBar.setProgress(currentPositionMsecs);

                    currentTimeString = "0:00";
                    setCurrentTimeText(currentTimeString);
                }

                if (audioService.isPlaying()) {
                    // call this in 1 second
                    Audio340002.this.seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips currentTimeView between VISIBLE and INVISIBLE; blinkState holds which comes
     * next and starts false, so the first tick hides the text.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {

                    if (currentTimeView != null) {

                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });
    private boolean blinkState = false;

    private void updateSeekBar() {

        // Always looks the seek bar up again, then drives it from the service when the service
        // holds this playlist, or disables it otherwise.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {

                    // The bar's max is the track duration in milliseconds, so positions can be set
                    // directly as progress.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // titleView is null after onStop or playTrack, so the title is filled from the
                    // service then.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPositionMsecs;
                    String currentTimeString;
                    currentPositionMsecs = this.audioService.getPosition();
                    if (currentPositionMsecs != -1) {

                        this.seekBar.setProgress(currentPositionMsecs);
                        currentTimeString = TimeFormatter.format(currentPositionMsecs);
                    } else {

                        this.seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    int totalTimeMsecs = this.audioService.getDuration();
                    String totalTimeString = "0:00";
                    // A duration of -1 leaves the total time at 0:00.
                    if (totalTimeMsecs != -1) {

                        totalTimeString = TimeFormatter.format(totalTimeMsecs);
                    }
                    setTotalTimeText(totalTimeString);

                    if (this.audioService.isPlaying()) {

                        // Only one tick is posted here; seekBarUpdater posts the following ones
                        // itself.
                        this.seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {

                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every call. User drags seek the service only while
                // it plays this playlist, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // seek to new position if playlist has been started
                                if (fromUser && audioService != null) {

                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    String currentTimeString = TimeFormatter.format(progress);
                                    setCurrentTimeText(currentTimeString);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // set initial Play/Pause button state
                updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    private void setTrackTitle(String title) {

        // statusText is updated even when the title view cannot be found, so it can be saved and
        // shown later.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {

        // Views are looked up lazily and cached; a null lookup is retried on the next call.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {

        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeString);
        }
    }

    private boolean isPlayingPlaylist() {

        // The main guard for service-driven UI: true only when the service and playlist both exist
        // and the activity's list isSameAs the service's.
        boolean playingPlaylist = (this.audioService != null && playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
        return playingPlaylist;
    }

    private ImageButton playButton, pauseButton;

    private SeekBar seekBar;

    private boolean canWriteSettings() {

        boolean ok = true;
        // Below Android 6.0 (API 23) write-settings access is granted at install, so true is
        // returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }


    /**
     * Builds the share text for an item. Title "T", artist "A", no album, year "Y" and a URL give
     * "T (A, Y) " followed by the uri, wrapped in the listening_to string. Without a title only
     * the uri is used. With nothing to describe the result is "", so callers fall back.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";
        if (audioItem != null) {

            // albumTitle starts from the item's title and gathers the whole text in turn.
            String albumTitle = audioItem.title;
            if (albumTitle != null && albumTitle.length() > 0) {

                // Get artist, album, year to show to user
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.year;

                boolean showArtists = artistString != null && artistString.length() > 0;
                boolean showAlbum = albumString != null && albumString.length() > 0;
                boolean showYear = yearString != null && yearString.length() > 0;
                // Parts join with ", " inside parentheses: artist "A" and year "Y" without album
                // give " (A, Y)", album "B" alone gives " (B)", and with none of the three no
                // parentheses are added.
                if (showArtists || showAlbum || showYear) {

                    albumTitle += " (";
                    if (showArtists) {

                        // add artists
                        albumTitle += artistString;
                        if (showAlbum) {
                            albumTitle += ", " + albumString;
                        }
                        if (showYear) {
                            albumTitle += ", " + yearString;
                        }
                    } else {
                        if (showAlbum) {
                            albumTitle += albumString;
                            if (showYear) {
                                albumTitle += ", " + yearString;
                            }
                        } else {
                            if (showYear) {
                                albumTitle += yearString;
                            }
                        }
                    }
                    albumTitle += ")";
                }

                // Remote items append their uri after a space, so a shared stream can be opened by
                // the receiver.
                if (audioItem.isRemote()) {
                    if (albumTitle.length() > 0) {
                        albumTitle = albumTitle + " ";
                    }
                    albumTitle = albumTitle + audioItem.uri;
                }
                nowPlayingText = albumTitle;

            } else {
                // get track title
                String trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is wrapped in listening_to only when there is text, so callers can test for
        // "" and choose their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private boolean hasPhoneRadio() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE reports
        // none.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    private void applyThemeColors(int color) {

        // Color -1 takes the primary tint from the text color of the toolbar theme; when that
        // theme attribute is unset (0), the previous primary tint is kept.
        if (color == -1) {

            int mlpToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (mlpToolbarTheme != 0) {

                Context mlpToolbarThemeId = ThemeUtils.getThemedContext(this, mlpToolbarTheme);
                this.primaryColor = ThemeUtils.getTextColor(mlpToolbarThemeId);
            }
        } else {

            this.primaryColor = color;
        }

        // The secondary tint equals the primary one unless the toolbar theme exists, in which case
        // ThemeUtils derives it from the primary.
        this.secondaryColor = this.primaryColor;

        Context themeId;
        int mlpToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (mlpToolbarTheme != 0) {
            themeId = ThemeUtils.getThemedContext(this, mlpToolbarTheme);
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(themeId, this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }

        TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }

        ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators start in the secondary tint, which the indicator updates
        // use for their "off" look.
        ImageView shuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) this.findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Applies the mode to the service, the activity's playlist and the indicator, then stores its
     * name in PREFERENCES_FILE, which loadRepeatMode reads first. A null or empty message skips
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {

        // set repeat mode in AudioService
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        // set repeat mode in playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // update the Repeat Mode indicator
        updateRepeatIndicator(repeatMode);

        // save preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(PREFERENCES_REPEAT_MODE, repeatMode.name());

                // commit writes synchronously, so a following loadRepeatMode, for example from
                // onPrepareOptionsMenu, reads the new mode.
                editor.commit();
            }
        }

        // acknowledge user's selection
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {

        // The stored name wins, with OFF when none is stored; valueOf throws if a stored name is
        // no longer a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;

        // read from preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {

            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCES_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        // default repeat mode
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        int drawableResourceId;

        ImageView indicator = (ImageView) Audio340002.this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // the primary tint; OFF and others show the plain icon in the secondary tint, so only
            // the tint tells ALL_TRACKS from OFF.
            switch (mode) {
                case ONE_TRACK:
                    drawableResourceId = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
                    indicator.setColorFilter(Audio340002.this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawableResourceId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(Audio340002.this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    drawableResourceId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
                    indicator.setColorFilter(Audio340002.this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current icon and only switches to the primary tint; other modes
            // reset the shuffle icon and use the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeDescription) {

        // set shuffle mode in playlist
        if (this.playlist != null) {
            // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was
            // already shuffled.
            this.playlist.shuffleMode = shuffleMode;

            // shuffle playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // share new shuffle mode with AudioService's playlist
        Playlist audioServicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() :
                null;
        if (audioServicePlaylist != null) {

            // The service's list gets the same mode; for SHUFFLE it is shuffled too when there is
            // no activity list or the two orders differ.
            audioServicePlaylist.shuffleMode = shuffleMode;

            // shuffle playlist by sharing already-shuffled items, or if
            // UI playlist is null, then shuffle AudioService's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                if (this.playlist == null ? true : (!audioServicePlaylist.hasSameOrder(this.playlist))) {

                    audioServicePlaylist.shuffle();
                }
            }
        }

        // update the Shuffle Mode indicator
        updateShuffleIndicator(shuffleMode);

        // save preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // The mode name is stored for loadShuffleMode, which onPrepareOptionsMenu and the
                // shuffle button read.
                editor.putString(PREFERENCES_SHUFFLE_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        // acknowledge user's selection
        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        // The stored name wins, with SEQUENTIAL when none is stored; valueOf throws if a stored
        // name is no longer a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;

        // read from preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {

            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCES_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // default mode
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private int displayRotation = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it is not cleared on unbind, so
     * isPlayingPlaylist can still consult it while stopped.
     */
    private AudioService audioService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    /**
     * A sync started from the playlist receiver cancels the previous one first, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * -1 in both marks no pending sound request; pendingRequestType holds the row position, not a
     * sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Ids for the legacy managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Bundle keys for the state kept across recreation; onSaveInstanceState and onCreate must use
     * the same keys.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * A preferences file shared by name across activities, unlike getPreferences used for
     * listIndex, which is private to this activity class.
     */
    private static final String PREFERENCES_FILE = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";
    private static final String PREFERENCES_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Codes 1 to 3 both pick the sound type and serve as permission request codes; 50 marks the
     * write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * One Toast is reused, so a quick second message replaces the first instead of waiting behind
     * it.
     */
    private Toast toast = null;
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * True only between onServiceConnected and onStop or a disconnect; bindRequested is set as
     * soon as a bind is asked for.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and clears it.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * volatile makes a write from any thread visible to isNewStreamUri on the UI thread.
     */
    volatile String lastFailedUrl;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    /**
     * The item whose details are being fetched; it is set before showDialog(GET_TRACK_INFO_DIALOG)
     * and cleared by showStreamInfo, a failed asset open, dialog cancel or onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    private boolean playlistExpandable, ringtoneAllowed = true, notificationAllowed = true,
            alarmAllowed = true, shareAllowed = true;
    private boolean shareMenuShown = true;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Stores the service, redraws the controls and reconciles the two playlists: an empty
        // service takes the activity's list, and a service already holding the same list lends its
        // instance to the activity so both share one object and one current index.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            Audio340002.this.serviceBound = true;

            Audio340002.this.updateSeekBar();

            // blink current time if in Paused state
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                } else {

                    Playlist activityPlaylist = playlist;
                    // A different playlist in the service is left alone; the activity keeps its
                    // own list and the controls stay idle.
                    if (activityPlaylist.isSameAs(audioServicePlaylist)) {

                        // use AudioService's playlist
                        playlist = audioServicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A refresh marked earlier starts track 0 now that the service exists.
                if (Audio340002.this.refreshPending) {

                    playTrack(0);

                    Audio340002.this.refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes after the service may have replaced the
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio340002.this.serviceBound = false;
        }
    };

    private void setPlaylistToAudioService(Playlist activityPlaylist) {

        // Before the service gets a new activity list, tries to keep the playing track. If the two
        // lists share identity but differ in content, the service's current item is searched in
        // the new list by item, then by uri, and becomes its current index.
        if (this.audioService != null && activityPlaylist != null) {

            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {

                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    // A service list with another identity makes the method return, so the service
                    // keeps its own list.
                    if (!serviceList.isSameAs(activityPlaylist)) {
                        return;
                    }

                    // pick currently playing track if same as before
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        // try to find old track on new list by item
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrack = activityPlaylist.indexOf(nowPlayingItem);
                            if (currentTrack == -1) {
                                // try to find old track on new list by name
                                currentTrack = activityPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new list's current index unchanged.
                    if (activityPlaylist.isValidIndex(currentTrack)) {
                        activityPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // playback state
                activityPlaylist.playbackState = this.audioService.getState();
            }

            // update AudioService's playlist
            this.audioService.setPlaylist(activityPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Once the cache service is bound, its cache file is queued for loading and a sync starts
        // unless one is already running; a later playlist broadcast replaces that sync with a new
        // one.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueLoad(CACHE_FILENAME);
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340002.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Only the bound flag and pendingTask are cleared here; audioCacheService is cleared
            // in onStop.
            pendingTask = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * File name passed to queueLoad when the cache service connects.
     */
    static final String CACHE_FILENAME = "Audio340002_cache.dat";

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Track Info Functions /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    private boolean isNewStreamUri(String uri) {
        // True for a non-null uri other than lastFailedUrl; while lastFailedUrl is null, any
        // non-null uri counts as new.
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    private void fillStreamTrackInfo(AudioItem audioItem, DownloadResult metadata) {

        String shoutcastText;
        // DownloadResult.empty() is compared by reference and treated like null.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With real metadata the title becomes the item title, a blank line and the current
            // song; an empty song title keeps the plain item title.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so a stream never shows details left over from an
        // earlier file item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showStreamInfo(final AudioItem audioItem, final DownloadResult metadata) {

        // The fetch state is cleared at once, then on the UI thread the progress dialog is
        // replaced by the info dialog with its scroll reset to the top; posting lets this be
        // called from a background task's callback.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio340002.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    fillStreamTrackInfo(audioItem, metadata);
                    Audio340002.this.trackInfoScrollY = 0;
                    Audio340002.this.showingTrackInfo = true;
                    Audio340002.this.showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUri(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String text) {

        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; callers tell them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Cache Sync Task //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by the creator before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio340002 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {

            // Walks every playlist item off the UI thread and returns whether any cache flag
            // changed, so onPostExecute redraws only then.
            boolean stateChanged = false;
            // Playlist and services are read once at the start; swaps made on the activity during
            // the run are not seen by this run.
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;

            if (playlist != null && cacheService != null) {

                AudioItem currentItem;
                String filename;

                // read settings
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    // Without this playlist playing, currentItem is AudioItem.empty(), and the
                    // current-item branches below run only for an item that isSameAs it.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist) {

                        currentItem = audioService.getCurrentItem();

                    } else {

                        currentItem = AudioItem.empty();
                    }

                    // for each item
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems; i++) {

                        // cancel task when requested
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            filename = audioItem.uri;
                            boolean syncingCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.hasItem(filename)) {

                                // drop the downloaded flag when the cached file can't be used
                                CacheItem cacheItem = cacheService.getItem(filename);
                                // The saved flag is dropped when caching is disabled, the name is
                                // null or empty, or no file exists at getItemPath.
                                if (cacheItem.saved && !(cacheEnabled && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists())) {

                                    cacheService.setItemSaved(filename, false);
                                    stateChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // set up queued item for download
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                        // download file into cache
                                        cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !syncingCurrentItem)) {

                                    cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }

                            // set up currently playing item
                            if (playingPlaylist && syncingCurrentItem) {

                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(filename, playState);
                                stateChanged = true;
                            }
                        }
                    }

                } else {

                    // for each item
                    final int numItems = playlist.size();
                    // Without a bound audio service only the saved flags are checked; play states
                    // are left as they are.
                    for (int i = 0; i < numItems; i++) {

                        // cancel task when requested
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            filename = audioItem.uri;

                            if (cacheService.hasItem(filename)
                                    && cacheService.getItem(filename).saved
                                    && !(cacheEnabled && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists())) {

                                cacheService.setItemSaved(filename, false);
                                stateChanged = true;
                            }
                        }
                    }
                }

            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // The result is boxed for onPostExecute, which redraws the rows only when it is true.
            return new Boolean(stateChanged);
        }

        @Override
        protected void onPostExecute(Boolean stateChanged) {
            // Runs on the UI thread and skips the redraw when the task was cancelled, nothing
            // changed or the list view is gone.
            if (!isCancelled() && stateChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
