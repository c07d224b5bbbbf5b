/*
 * Shows one fixed set of audio tracks as a scrollable list with a player bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads and saved copies.
 * The track list either comes straight from resource arrays or, when it is expandable, is loaded,
 * expanded and saved by Audio339992_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service hand-off and a CacheSyncTask run.
 * AudioServiceReceiver copies the service's state, position and now-playing text into the seek
 * bar, time labels and title, but only while this list is the service's list. Shuffle and repeat
 * modes live in a named preferences file and are reapplied each time a list arrives. Row context
 * menus set a track as a sound after permission steps, share it, or fetch its info into a dialog;
 * bindings, receivers and the sync task are set up in onStart and torn down in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all user input arrives at onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Audio339992 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy; it is null until
     * the first bind completes, which is why nearly every method checks it before use.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered in onStop; a null value means no receiver is
     * registered, which is what stops onStart from registering a second one.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the cache bind completes and cleared in onStop. CacheSyncTask and the row cache
     * actions use it directly; when it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Receives the two result broadcasts of SetRingtoneService, RINGTONE_SET and ERROR; it is
     * registered in onStart with both actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles every broadcast from Audio339992_PlaylistManager: a loaded list, a failed load
     * (which starts an expansion), an expanded list, and errors. It runs on the main thread, so it
     * can touch the views and the playlist field directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Because && binds tighter than ||, playTrack ends up false when there is no
                // service, or when the service holds a non-null list that is not the same as the
                // activity's current one. Example: the service is playing some other activity's
                // list, so playTrack is false and the service keeps that list at the later
                // hand-off.
                boolean playTrack = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playTrack = false;
                }

                // The modes are read from preferences before the new list is taken, so the user's
                // stored choice overrides whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager keeps the loaded list in a static slot; a null there means there is
                // nothing to show, and the whole update is skipped.
                Playlist myPlaylist = Audio339992_PlaylistManager.getPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before the adapter refresh, so the new list already
                    // carries the service's current index and playback state when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null) {
                        // A previous sync task is cancelled first; its loop checks isCancelled and
                        // its onPostExecute skips the refresh, so only the run against the new
                        // list updates the rows.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339992.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Writes the list back through the manager so the stored copy now carries the
                    // preference modes applied just above.
                    savePlaylist();

                    // Only when the service was free or already on this list does it get the new
                    // instance, with trackIndex reset to 0 as at every other hand-off in this
                    // class.
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Enables the seek bar and shows the title and times only if this list is the
                    // service's list; otherwise the bar is disabled.
                    refreshPlayerUi();

                    // A paused service on this list makes the current time label blink, the same
                    // cue that AudioServiceReceiver gives when it sees the Paused state.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays;
                // expandPlaylist starts the spinner and its result comes back as PLAYLIST_EXPANDED
                // below.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same hand-off as the loaded case, except that nothing is saved here (the expand
                // request already asks the manager to save afterwards) and the spinner is stopped
                // at the end.
                boolean playTrack = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playTrack = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist myPlaylist = Audio339992_PlaylistManager.getPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339992.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Stops the spinner even when the manager returned no list, so a failed expansion
                // does not leave it spinning.
                stopRefreshSpinner();

            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; its status extra carries the name
                // of a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // constant, so the extra must be one of PlaylistStatus's names.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error needs action, because expandPlaylist is what
                        // starts the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Builds the "listening to" text for one item. Examples: title "A", artist "B", year "2000"
     * give "A (B, 2000)"; title "A" with only album "C" gives "A (C)"; a title with none of them
     * gives just "A". Without a title the URL is used. A non-empty text passes through the
     * listening_to format; an empty one is returned as "", so the caller falls back to the app
     * name.
     */
    private String buildTrackLabel(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Further examples of the bracket: artist-less album "C" with year "2000" gives "A
                // (C, 2000)", and a year alone gives "A (2000)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += (", " + album);
                        }
                        if (haveYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += (", " + year);
                        }
                    }
                    else if (haveYear){
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // For a remote item the URI is appended after a space, so title "A" with remote
                // URI U gives "A U" before the listening_to format is applied.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads when the track info dialog is shown. A
     * null result, or the very instance that DownloadResult.empty() returns (compared with ==),
     * means there is no stream metadata, so only the item's title is used.
     */
    private void showTrackInfo(AudioItem item, DownloadResult result) {
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, e.g. item "Radio" and song
            // "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // The metadata block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each built from a format
            // string resource.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        }

        // Artist, album and year are cleared for every item shown through here, so onPrepareDialog
        // hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info request and shows its result. The task and pending item are cleared first,
     * so a later onSaveInstanceState no longer stores the request. The dialog work is posted to
     * the main-thread handler, so this may be called from a background callback.
     */
    void showTrackInfoFor(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) creates it again through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);

                    showTrackInfo(item, result);

                    // Each new item opens scrolled to the top; onPrepareDialog scrolls the
                    // description to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with the primary color;
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with the inactive
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, refreshes the icon,
     * stores the mode and optionally shows a toast. Switching to SHUFFLE reorders the activity's
     * list at once; SEQUENTIAL only changes the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it is not already in the order of the
                // activity's list, so a service list that matches the freshly shuffled one keeps
                // that order instead of being shuffled a second time.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored by enum name under PREF_PLAYLIST_MODE in the MPREFS_NAME file, and
        // loadShuffleMode reads it back; commit writes it before returning.
        SharedPreferences prefs = getSharedPreferences(MPREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. Enum valueOf
     * throws for an unknown stored name, and getString with a non-null default yields a name, so
     * the fallback chain below runs only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(MPREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            // Fallback order: the activity's list, then the service, then SEQUENTIAL.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the primary color; ALL_TRACKS shows the plain
     * repeat drawable in the primary color; OFF and any other mode show the plain drawable in the
     * inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's list only has its
     * field set; then the icon, the stored preference and the optional toast follow, in the same
     * pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(MPREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors loadShuffleMode: the stored name under PREF_REPEAT_MODE with OFF as default, and a
     * fallback to the list, the service, then OFF that runs only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(MPREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Stores the list scroll position and the list's playback state and current index in the
     * activity's own preferences file (getPreferences, separate from MPREFS_NAME).
     * refreshTrackList reads listIndex back; nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for instance an empty list, so the scroll
            // position falls back to the top.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Shows the pause button only when playback is on and this activity's list is the service's
     * list; in every other case the play button shows. Example: the service plays another
     * activity's list, so this screen still shows play. Both buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = (playing && isPlaylistPlaying());
        ImageButton button = playButton;
        if (button == null) {
            playButton = button = (ImageButton) findViewById(R.id.play);
        }

        if (button != null) {
            if (isThisPlaylist) {
                button.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            pauseButton = button = (ImageButton) findViewById(R.id.pause);
        }

        if (button != null) {
            if (isThisPlaylist) {
                button.setVisibility(View.VISIBLE);
            }
            else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastUrl; onPrepareDialog uses it to decide
     * whether to fetch live-stream metadata again.
     */
    private boolean isNewUrl(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastUrl);
    }

    // Checks whether the cached copy of the given track exists on disk.
    private boolean cachedFileExists(AudioCacheService cacheService, String url) {
        // The null and empty checks come first, so getItemPath is called only with a real URL and
        // a bound cache service.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The activity's list field already holds newPlaylist when the receiver calls
                // this. If the service's list matches neither it nor the new list, the method
                // returns before setPlaylist and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is repaired when it is -1 or points at an item other
                    // than the one playing: the playing item is looked up in the new list, first
                    // as an item, then by URI. Example: the service's index is 3 but the playing
                    // item sits at 5 in the new list, so index becomes 5.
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

                    // An index that is not valid for the new list, such as -1 when nothing is
                    // playing, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied in every case where it has a list, so the
                // rows and buttons reflect what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * These three codes serve both as values of pendingRingtoneType and as permission request
     * codes; requestStoragePermissionFor and onRequestPermissionsResult map each to a
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Hold the requested sound type and row across the permission dialogs and the settings screen;
     * -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: with storage write permission already granted the track is
     * set at once; otherwise permission is requested, after a rationale dialog when the platform
     * asks for one, and the grant comes back to onRequestPermissionsResult with the type as
     * request code.
     */
    private void requestStoragePermissionFor(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio339992.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio339992.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code here, so
                                // onRequestPermissionsResult knows which sound type was being set.
                                ActivityCompat.requestPermissions(Audio339992.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio339992.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            // Permission is already granted, so the request code is mapped straight to its
            // RingtoneManager type and the pending state is cleared.
            switch (ringtoneType) {
                case REQUEST_PERMISSIONS_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSIONS_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSIONS_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings () {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony () {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * First step of setting a sound when system settings may not be written: after confirmation
     * the system write-settings screen opens for this app, and onActivityResult continues with the
     * storage permission step if the grant was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_PROGRESS = 3;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * through back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
     * position savePlaybackState stored. When a reload is flagged, it starts track 0 if the
     * service is stopped, or paused on a different list, and clears the flag.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;

        // Requires trackList, which onCreate sets; without a view the method returns at the top.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio339992));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (needsPlaylistReload && playlist != null && audioService != null) {
            boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playTrack(0);
            }

            needsPlaylistReload = false;
        }
    }

    /**
     * The binder is expected to be a ServiceBinder whose serviceReference yields the AudioService;
     * after the bind the player UI, blinking, playlist sharing and mode icons are brought in line
     * with the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist myPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, receives this activity's list without
                // autoplay. If it already holds the same list, the activity adopts the service's
                // instance so that both share one index and state, and the adapter is switched to
                // it; any other list is left alone.
                if (myPlaylist == null || myPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(myPlaylist)) {
                    playlist = myPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(myPlaylist);
                    }
                }

                // A pending reload starts track 0 as soon as the service is available.
                if (needsPlaylistReload) {
                    playTrack(0);
                    needsPlaylistReload = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only serviceBound is cleared; playTrack checks it to decide whether to bind again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, asks the cache to load CACHE_FILENAME and starts a sync task unless one already
     * exists; with no playlist yet, that task returns at once and the playlist receiver starts a
     * new one when the list arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad(CACHE_FILENAME);
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339992.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Both are created in onCreate; refreshTrackList and savePlaybackState rely on the layout
     * manager for the scroll position.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows; it may be replaced by the manager's list or by the service's
     * instance of the same list.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Compared with the context menu item id, which carries the row position.
     */
    private static final int NO_TRACK = -1;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * -1 until onCreate resolves it with ThemeColors; the share actions use it to look up the app
     * name.
     */
    int themeId = -1;

    /**
     * True when the track list is built by the playlist manager rather than straight from
     * resources; it decides the refresh menu item, the save in onStop and the reload in onRestart,
     * and is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; otherwise the item is removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Reset to false in onCreate; refreshTrackList and the service connection start track 0 and
     * clear it when it is true.
     */
    private boolean needsPlaylistReload;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the repeat and shuffle modes; it is a named file, separate from the activity's own
     * preferences used for scroll position.
     */
    private static final String MPREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";

    /**
     * Name passed to AudioCacheService.queueLoad when the cache binds.
     */
    private static final String CACHE_FILENAME = "Audio339992_cache.dat";

    /**
     * Name the playlist manager uses for loading and saving this list.
     */
    private static final String PLAYLIST_FILENAME = "Audio339992_playlist.json";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339992_activity_title);
    }

    /**
     * Its isAllowed answer, asked with "none", decides shouldShowAds.
     */
    private static AndromoActivity.AdPolicy themeHelper = new AndromoActivity.AdPolicy();

    @Override
    protected final boolean shouldShowAds() {
        return themeHelper.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background color of the player bar, taken from the toolbar color in applyColors.
     */
    private int controlsColor;
    /**
     * Starts at a fixed default and is replaced by applyThemeColors in onCreate.
     */
    private int primaryColor = -536870913;

    /**
     * Tint of the shuffle and repeat indicators when off; applyThemeColors sets it to the theme's
     * secondary text color, or to primaryColor when no toolbar theme resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * Flipped on each blinker tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;

    private boolean retainingInstance;

    /**
     * Switches for the row context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes the row at index current, hands the list to the service and starts the service with
     * the play action and the index. startService comes before any bind so the service keeps
     * running when the activity unbinds in onStop.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter may still be null before the first refreshTrackList, in which case nothing
        // is played.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            String playAction = audioService.getPlayAction();

            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlayerUi call showTrackTitle
            // with the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind, and the connection callback
            // refreshes the UI; otherwise the UI is refreshed now.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A toolbarColor of -1 leaves the player bar background as it is; text colors always go
     * through applyThemeColors.
     */
    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            controlsColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Resolves the primary and inactive tints and applies them to every player bar control. A
     * textColor of -1 means take the text color of the toolbar theme; if that theme attribute does
     * not resolve (id 0), primaryColor keeps its current value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int newThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (newThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, newThemeId);
                textColor = primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            primaryColor = textColor;
        }

        // inactiveColor defaults to primaryColor and becomes the theme's secondary text color only
        // when the toolbar theme resolves.
        inactiveColor = primaryColor;
        int newThemeId;
        newThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (newThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, newThemeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Finishes a storage permission request: when the first result is a grant, the track stored in
     * pendingTrackIndex is set as the sound that the request code names. The pending state is
     * cleared after every result, and only unknown codes reach the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_PERMISSIONS_NOTIFICATION_SOUND:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_PERMISSIONS_ALARM_SOUND:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist and a valid row;
     * live streams are refused, as is a ringtone on a device without telephony. Otherwise the
     * item, the list folder and the type are handed to SetRingtoneService, whose result comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio339992.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio339992.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio339992.this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio339992.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio339992.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio339992.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The view fields are looked up lazily and cached; trackTitleView and seekBar are cleared in
     * onStop and playTrack so they are looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to showTrackTitle; saved in the instance state and compared with the
     * no_track string to decide whether to clear the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The item whose info is being fetched; it survives recreation through the saved state, and
     * onPrepareDialog starts the fetch for it.
     */
    AudioItem pendingTrackItem;
    /**
     * At most one sync task is kept; onStop and the playlist receiver cancel it before replacing
     * or dropping it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache records for this list in line with the cache settings and with what the
     * service is playing, on a background thread, and refreshes the rows afterwards if anything
     * changed. The activity field must be set before execute, and the run reads the activity's
     * playlist and services once at its start.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio339992 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a list or a bound cache there is nothing to reconcile, and false makes
            // onPostExecute skip the refresh.
            if (playlist == null || cache == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
                return new Boolean(changed);
            }

            // Both settings are read once per run, so a change during the run applies from the
            // next run.
            boolean keepSaves = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When this list is not the service's list, currentItem is AudioItem.empty(), so
                // each row is compared against that instead of a playing item.
                AudioItem currentItem = isCurrentPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // The loop stops as soon as the task is cancelled, leaving the remaining rows
                // untouched.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cache.hasItem(url)) {
                            CacheItem cacheItem = cache.getItem(url);
                            // A saved mark is dropped when caching is switched off or the cached
                            // file is gone from disk.
                            if (cacheItem.saved) {
                                if (keepSaves == false || !activity.cachedFileExists(cache, url)) {
                                    cache.setItemSaved(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a queued item that can be downloaded and is
                            // not a live stream starts downloading, without autoplay.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                cache.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing row gets the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Example: the service is stopped, so the
                        // continue below skips the row and leaves both its record and the changed
                        // flag alone.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            cache.setItemState(url, state);

                            changed = true;
                        }
                    }
                }
            }
            else {

                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (cache.hasItem(url)) {
                            CacheItem cacheItem = cache.getItem(url);
                            if (cacheItem.saved) {
                                if (keepSaves == false || !activity.cachedFileExists(cache, url)) {
                                    cache.setItemSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * onPostExecute runs on the main thread, so the adapter refresh is done here; a cancelled
         * task or an unchanged cache skips it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Actions the audio service broadcasts; onStart registers AudioServiceReceiver for all five.
     */
    private static final String BROADCAST_PLAYER_STATE_CHANGED = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR";

    /**
     * Copies audio service broadcasts into the player bar and the rows; it runs on the main thread
     * between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless this list is the service's list, so playback from
            // another list does not change this screen.
            if (!isPlaylistPlaying())
                return;

            if (BROADCAST_PLAYER_STATE_CHANGED.equals(action)) {
                final String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");

                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState constant name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // A new track is starting: show its title and the pause button, stop blinking
                    // and reset the seek bar and time to zero.
                    case Preparing:

                        if (audioService != null) {
                            showTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        showCurrentTime("0:00");

                        break;

                    // Resets the seek bar and time, shows the play button, and clears the title
                    // unless it already shows the no_track string.
                    case Stopped:

                        hideTrackTitleBlink();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }

                        break;

                    // refreshPlayerUi reloads duration and position and starts the once-a-second
                    // progress updates.
                    case Playing:

                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row can reflect the new
                // state; trackList is set in onCreate.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text shows the no_track string. When the service is stopped and the
                // title shows something other than no_track, the title is cleared instead; e.g. a
                // title shown from the previous track becomes empty.
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText =  getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                showTrackTitle(nowPlayingText);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // Service errors replace the title text; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * True when the service holds the same list as this activity, whatever the actual playback
     * state; most UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * With the refresh menu item present, its action view becomes the progress layout and nothing
     * is pending; without it, startProgressPending is set so onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        boolean wasRunning;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            wasRunning = false;
        }
        else {
            wasRunning = true;
        }
        startProgressPending = wasRunning;
    }

    /**
     * Also clears the pending flag, so a menu created afterwards does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is enabled only for this list;
     * duration sets its maximum, a position of -1 shows 0:00, and a playing service schedules
     * progressUpdater after 1000 ms. Without a seek bar in the layout nothing happens.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean currentList = (audioService != null && isPlaylistPlaying());
        if (currentList) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is shown only when no title view is cached, which is the case after
                // playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    showTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                showCurrentTime(currentTime);

                position = audioService.getDuration();
                String totalTime = "0:00";
                if (position != -1) {
                    totalTime = TimeFormatter.format(position);
                }
                showTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while this list is its list; the time label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        showCurrentTime(TimeFormatter.format(progress));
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
        }
        else {
            seekBar.setEnabled(false);
        }
    }

    // Toggles the current time label on every tick while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label takes the flag's current value, then the flag flips, so the label
                // alternates between visible and invisible on each tick.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible after stopping, since a stop can happen mid-blink on an invisible
     * tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays, updating the seek bar and current
     * time; a stopped service, or seekBar cleared by onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                showCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                showCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * statusText always records the text shown, even before the view exists, so it can be saved
     * and restored.
     */
    private void showTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Created during activity construction on the main thread, so the runnables posted from
     * showTrackInfoFor and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Resets the seek bar and the current time to zero; the seek bar is looked up if onStop
     * cleared it.
     */
    private void hideTrackTitleBlink() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        showCurrentTime("0:00");
    }

    private void showCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void showTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. An expander
     * carrying the list id, the stored modes and this class name is parked in the manager's static
     * slot, the intent names the arrays and the file, and the result arrives as PLAYLIST_EXPANDED,
     * with the list saved afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339992_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio339992/playlist_817945_548182_339992";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio339992_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339992_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339992_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339992_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339992_track_types);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The list is parked in the manager's static slot before the save request starts, so the
     * manager saves this instance under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.SAVE",
                null, this, Audio339992_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio339992_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the player bar and list, restores dialog and title state, then either asks the
     * manager for the list or builds it from resources, and finally applies the ad banner and
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio339992_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            // An inflated id of View.NO_ID lets the inflated controls keep their own id, so
            // the findViewById calls below find them.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // inflate returns the inflated view; if it returns null the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        boolean needsTransition = false;
        // needsTransition becomes true when a track info dialog or info request is being restored;
        // it selects a maximum age of 0 for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsTransition = showingTrackInfo;

            lastUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsTransition = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistReload = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list, and the spinner is shown if it is saving or expanding.
        if (Audio339992_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339992_track_types, R.array.Audio339992_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // An expandable list is loaded from the saved file, accepting a copy up to
                // 86400000 ms (24 hours) old in the normal case and 0 while a track info dialog is
                // being restored.
                loadPlaylist(!showingTrackInfo && !needsTransition ? 86400000L : 0L);
            }
            else {
                // A list that cannot be expanded is built at once from the four resource arrays
                // and shown without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio339992/playlist_817945_548182_339992";

                builder = builder.fromResources(this,
                        R.array.Audio339992_track_files,
                        R.array.Audio339992_track_titles,
                        R.array.Audio339992_track_descriptions,
                        R.array.Audio339992_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339992_track_types, R.array.Audio339992_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio339992_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Runs after the player bar has been inflated, so the tints reach its buttons and labels.
        applyThemeColors(-1);
    }

    /**
     * True while the track info dialog is showing; the dialog's OK and cancel listeners clear it,
     * and it is saved in the instance state.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The track info dialog's content: filled by showTrackInfo, read by onPrepareDialog, saved and
     * restored with the instance state.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewUrl; it is saved and restored with the instance state.
     */
    volatile String lastUrl;

    private int rotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback index each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced onto the action bar when sharing is on. The refresh item is kept
     * only for manager-built lists, and a spinner requested earlier starts as soon as the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(shuffleItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;

                }
                MenuItem subItem = subMenu.findItem(repeatItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {

                // The scroll position is saved before the list is rebuilt, so refreshTrackList can
                // scroll back to it once the expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                eventName();
                getString(R.string.Audio339992_activity_title);
                handled = true;

                break;
            }

            case R.id.goto_current_track:

                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.share:
                String shareMessage = "";
                // The share text prefers the service's now-playing text, with a remote URI
                // appended; without a track it falls back to the current row's label, and finally
                // to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class's onOptionsItemSelected also receives the
                // shuffle items.
                handled = false;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;

            // Repeat choices are applied only when a list exists; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            default:
                break;

        }

        if (handled == false) {
            boolean parentResult = super.onOptionsItemSelected(item);
            if (parentResult) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio339992_activity_title);
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info. The
     * ringtone entry is added only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Decodes the row position from the item id and the action from the group id. Every known
     * group returns true, even when its action was skipped; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != NO_TRACK) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first; only with it does the
                        // storage permission step run, otherwise the settings screen is requested
                        // and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSIONS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, position);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, position);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSIONS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM_SOUND, position);
                        }

                        return true;
                    }

                    break;

                case 4:
                    if (shareEnabled) {
                        // The row label becomes the share text, with the app name used when the
                        // label is empty.
                        String trackLabel = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                Toast.makeText(Audio339992.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio339992.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;

                // Stores the row item and shows the progress dialog; onPrepareDialog then starts
                // the info fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                // Downloads the row with autoplay, through the bound cache service or, without it,
                // through a DOWNLOAD intent; live streams and items that cannot be downloaded are
                // skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            eventName();
                            getString(R.string.Audio339992_activity_title);
                        }
                    }

                    break;

                // The same download as group 11, but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 14:
                case 15:
                    playTrack(position);

                    eventName();
                    getString(R.string.Audio339992_activity_title);

                    break;

                // Pauses only when the row is the current track of the list the service holds.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Stops under the same condition as the pause action above.
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Restarts from zero: for the service's current row it seeks to 0 and clears the
                // cached progress; for other rows it only clears the cached progress, which needs
                // the cache service. The rows are redrawn when either reset happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetPosition = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            resetPosition = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);

                            resetPosition = true;
                        }

                        if (resetPosition) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the row's cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);

            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs once each; onPrepareDialog runs before every show, so the
     * content is filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and drops the
                        // request; with no task running the dialog closes and pendingTrackItem is
                        // kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides those whose text is empty; for the
     * progress dialog, starts the info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so a
                // missing artist leaves no empty heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text, when scrollTo can reach the saved offset.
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
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                // Live streams fetch stream metadata only for a URL that isNewUrl accepts;
                // otherwise the info dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.DownloadListener resultListener = new Audio339992DownloadListener(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfoFor(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoListener resultListener = new Audio339992TrackInfoListener(this, item);

                    // Assets are read through a file descriptor, other items by their URI; each
                    // task reports through the listener built above.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            // A non-empty list folder prefixes the asset path, e.g. folder "audio"
                            // and URI "a.mp3" give "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false) {
                                url = playlist.folder + "/" + url;
                            }
                            // openFd throws for a missing asset and for an asset stored compressed
                            // in the APK. The catch clears the pending request, closes the
                            // progress dialog and shows the item's title and description.
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio339992ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(resultListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, an error runnable is posted instead of a fetch.
                handler.post(new Audio339992TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Asks the manager to load the list from PLAYLIST_FILENAME, with maxAge in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.LOAD",
                null, this, Audio339992_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, title and spinner state that onCreate restores. The info dialog's scroll
     * offset is read from its view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless a bind is already requested, binds the cache service on every
     * start, and registers the three receivers; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYER_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet; the connection callback refreshes the UI again
        // once it is.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For manager-built lists, a finished expansion is repeated and a saved list is reloaded with
     * a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus expandResult = Audio339992_PlaylistManager.getStatus(this);
            if (expandResult == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (expandResult == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves a manager-built list unless it is mid-expansion, cancels the sync task, unbinds both
     * services, unregisters the receivers and drops cached views, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio339992_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlinking();
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater chain at its next tick and forces a fresh
        // lookup after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its result does not arrive after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, the storage permission step continues; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Player bar buttons. Play hands this list to the service and starts the current row (0
     * without a list). Prev and next go through the service while this list plays, and otherwise
     * only move the list's own cursor. Shuffle toggles the stored mode, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);


                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio339992_activity_title);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio339992.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(Audio339992.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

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

                    default:
                        break;

                }
            }
        }
    }
}
