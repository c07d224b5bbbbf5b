/*
 * Shows one fixed playlist of audio tracks, drives playback through a bound AudioService, and
 * keeps per-track download state in a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by
 * Audio339991_PlaylistManager, which hands it back through a static holder and a broadcast. Three
 * broadcast receivers keep the screen in step: one for service playback events, one for playlist
 * manager results, and one for ringtone results. Row context menus encode the action as the menu
 * group id and the row index as the item id. A background CacheSyncTask reconciles cache records
 * with the playlist after each load or cache connection. Repeat and shuffle modes persist in
 * shared preferences and are reapplied to every newly loaded playlist.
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
 * Lifecycle order matters. onCreate builds the views and starts or builds the playlist. onStart
 * binds both services and registers the receivers. onStop saves, cancels the sync task, unbinds,
 * unregisters and drops cached view references, so the next onStart starts clean. Most fields are
 * touched only on the main thread; CacheSyncTask.doInBackground reads playlist and both service
 * references from a worker thread.
 */
public class Audio339991 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Runs off the main thread and brings each playlist row's CacheItem in line with reality: it
     * clears the saved flag of files that cannot be confirmed, starts queued auto-downloads, and
     * mirrors the service's play, pause or stream state onto the current row. The Boolean result
     * says whether any record changed, and onPostExecute uses it to decide whether to redraw the
     * list. At most one instance is kept in cacheSyncTask; callers cancel the old one before
     * starting a new one.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            boolean changed = false;

            // The three references are copied into locals once. If onStop nulls
            // activity.audioCacheService while the loop runs, these locals still hold the objects
            // they read at the start, so the null checks below stay valid for the whole pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && cacheService != null)
            {
                // When caching is disabled this is false. In that case the saved-flag test below
                // becomes !(false && ...), which is true, so every saved item is marked not saved.
                // When caching is enabled, only items whose cached file is missing lose the flag.
                boolean deleteInvalid = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // serviceItem is AudioItem.empty() when the service plays a different
                    // playlist. The state-mirroring block further down also requires
                    // sameAsServicePlaylist, so a row is never marked playing because of another
                    // playlist's track.
                    boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = sameAsServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();

                    // itemCount is read once before the loop. Checking isCancelled on every pass
                    // lets a cancel from onStop or from a newer sync end the loop early, leaving
                    // later rows untouched.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(serviceItem);

                            if (cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A saved item whose file can't be confirmed is marked as not saved.
                                if (cacheItem.saved && !(deleteInvalid && activity.cachedFileExists(cacheService, uri)))
                                {
                                    cacheService.setItemSaved(uri, false);

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Only QUEUED items are auto-downloaded, and only when
                                // auto-download is enabled, the item is downloadable and it is not
                                // a live stream. downloadFile receives the same false/false
                                // arguments as the "Download for later" context action.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.downloadFile(item.uri, false, false);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                                                    (!sameAsServicePlaylist || !currentItem))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track, or that belongs to a playlist the
                                    // service is not playing, is reset to STOPPED. This stops old
                                    // rows from showing a live indicator after the track changes.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The current row's state is overwritten from the live service.
                            // Playing becomes STREAMING or PLAYING depending on isStreaming, and
                            // paused becomes PAUSED. In any other service state the row keeps
                            // whatever the earlier checks left.
                            if (sameAsServicePlaylist && currentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound audio service there is no current track to mirror, so this
                    // pass only clears saved flags whose files cannot be confirmed.
                    int itemCount = playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).saved
                                    && !(deleteInvalid && activity.cachedFileExists(cacheService, uri)))
                            {
                                cacheService.setItemSaved(uri, false);

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask signature returns Object.
            // onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter is refreshed only when the task was not cancelled and something changed,
            // so an unchanged sync causes no redraw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Must be assigned before execute(). doInBackground dereferences it without a null check,
         * and every caller in this class sets it right after construction.
         */
        Audio339991 activity; // set this before executing the task

    }

    /**
     * Reacts to the playback service's broadcasts, which are registered in onStart for the state,
     * position, now-playing text, track and error actions. Every event is dropped unless the
     * service is playing this activity's playlist, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure that this receiver only handles events on the current
            // audio service playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws on null or on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update the UI to match the state
                switch (state)
                {
                    // Preparing resets the seek bar and time to zero, shows the pause button and
                    // stops any paused-state blinking before the new track starts.
                    case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            resumeTimeDisplay();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                        }
                        break;

                    // Stopped clears the title unless it currently shows the no_track message. A
                    // "no track" notice therefore survives a stop, while a track title is removed.
                    case Stopped:
                        {
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            resumeTimeDisplay();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    // updatePlayerControls reads the duration and position from the service and
                    // schedules progressUpdater, which then ticks once per second while playing.
                    case Playing:
                        {
                            updatePlayerControls();
                            updatePlayPauseButtons(true);

                            resumeTimeDisplay();
                        }
                        break;

                    // Paused keeps the last position and starts blinking the current-time label
                    // through blinkController.
                    case Paused:
                        {
                            updatePlayPauseButtons(false);

                            pauseTimeDisplay();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the per-row play and pause indicators
                // follow the service. recyclerView is assigned in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent, so a malformed broadcast rewinds
                    // the bar display to 0:00 rather than leaving it stale.
                    int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                // Worked cases: null or "" shows no_track. A non-empty text that arrives while the
                // service is Stopped and the title is not already no_track is replaced with "", so
                // a stopped player shows no title. Any other text is shown unchanged.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text. A null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

    /**
     * Receives results from Audio339991_PlaylistManager. The playlist itself never travels in the
     * intent: it is read from Audio339991_PlaylistManager.getLoadedPlaylist after a LOADED or
     * EXPANDED broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine if we need to sync the service's playlist
                boolean syncServicePlaylist = false;
                // This is computed before playlist is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist, or one on this activity's
                // previous list, is switched to the new list further down.
                if (audioService != null)
                    syncServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

                // Make copies of repeat mode and shuffle mode,
                // which we will need to reset in the new playlist
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Copy the loaded tracks
                Playlist expandedPlaylist = Audio339991_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This call may move the service's current track index into the new playlist
                    // before the list is drawn.
                    updateServicePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (audioCacheService != null)
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339991.this;
                        cacheSyncTask.execute();
                    }

                    // Update the shuffle and repeat indicators
                    updateModeIndicators();

                    // The loaded playlist, now carrying the preference modes, is written back
                    // through the manager. savePlaylist also refreshes the static holder with this
                    // instance.
                    savePlaylist();

                    if (syncServicePlaylist)
                    {
                        // Update the service playlist with the new playlist
                        audioService.setPlaylist(playlist);

                        audioService.trackIndex = 0;
                    }

                    updatePlayerControls();

                    // A freshly loaded playlist would otherwise leave the time display steady
                    // while the service is paused.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        pauseTimeDisplay();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist. Expand the playlist.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine if we need to sync the service's playlist
                boolean syncServicePlaylist = false;
                if (audioService != null)
                    syncServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

                // Make copies of repeat mode and shuffle mode,
                // which we will need to reset in the new playlist
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Copy the expanded tracks
                Playlist expandedPlaylist = Audio339991_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    if (audioCacheService != null)
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339991.this;
                        cacheSyncTask.execute();
                    }

                    // Update the shuffle and repeat indicators
                    updateModeIndicators();

                    if (syncServicePlaylist)
                    {
                        // Update the service playlist with the new playlist
                        audioService.setPlaylist(playlist);

                        audioService.trackIndex = 0;
                    }
                }

                // The refresh spinner is hidden even when no expanded playlist was returned, so a
                // failed hand-over does not leave it spinning.
                hideRefreshAction();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Of
                    // the error statuses, only ERROR_EXPANDING changes the screen: it stops the
                    // refresh spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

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
            String action = intent.getAction();

            // Ringtone was set successfully.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            // There was an error
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     * From M on it is the user-controlled Settings.System.canWrite flag.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only a device that reports
     * PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // Don't show ringtone sound option on tablets and other telephony-less devices.
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * A themeColor of -1 means none was given, and the controls keep their current background. The
     * title bar text color is always passed on to applyThemeColors, which recolors every transport
     * control.
     */
    @Override
    protected final void applyColors(int themeColor, int titleBarTextColor)
    {
        if (themeColor != -1)
        {
            controlsBackgroundColor = themeColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(titleBarTextColor);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio339991_activity_title);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative indexes, such as a click reported with no row position, are ignored before
     * playTrack touches the playlist.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);
        String eventName = getEventName();
        String label = getString(R.string.Audio339991_activity_title);
    }

    /**
     * Each action is encoded as a group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info), and the row index is stored as the item id. onContextItemSelected decodes both.
     * Example: long-pressing row 5 adds Share with group 4 and id 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where the device has telephony. setTrackAsSound
            // repeats this check for the case where it is reached some other way.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * True while the track info dialog (id 2) is meant to be visible. It is set in
     * showTrackInfoDialog, cleared by the dialog's OK or cancel, and carried across recreation
     * under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate and applied in onPrepareDialog. Each new info result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * These strings are filled by applyTrackInfo, read by onPrepareDialog to show or hide each
     * section, and saved in onSaveInstanceState so a rotated dialog can be rebuilt without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Dialog 3's onPrepareDialog reads it to start the right
     * task. It is parcelled under "GettingTrackInfo" so a fetch interrupted by recreation can be
     * detected in onCreate.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled once showTrackInfoDialog runs.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared in differsFromLastUrl: a live stream whose uri equals this value is not queried
     * again. volatile makes a write from another thread visible to the main thread without
     * locking.
     */
    volatile String lastFailedUrl;

    /**
     * -1 means not yet resolved. onCreate replaces it with ThemeColors.getThemeId, and the share
     * actions use it to look up the app name.
     */
    int themeId = -1;

    /**
     * Reverses the encoding from onCreateItemContextMenu: the group id selects the action and the
     * item id is the row index. An item id of -1, or a group not listed here, goes to the
     * superclass, and its answer becomes the return value.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();

        if (index != -1)
        {
            AudioItem audioItem;

            switch (item.getGroupId())
            {
                case 1: // Ringtone
                    {
                        if (ringtoneMenuEnabled)
                        {
                            // Setting a system sound needs two grants. Without write-settings
                            // access, handleWriteSettingsPermission sends the user to the system
                            // screen, and onActivityResult resumes with handleStoragePermission.
                            // With access already granted, the storage check runs straight away.
                            if (canWriteSettings())
                                handleStoragePermission(1, index);
                            else
                                handleWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    {
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                                handleStoragePermission(2, index);
                            else
                                handleWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    {
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                                handleStoragePermission(3, index);
                            else
                                handleWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share this track
                    {
                        if (shareMenuEnabled)
                        {
                            Intent shareIntent = null;

                            if (playlist != null)
                            {
                                AudioItem shareItem = playlist.getItem(index);

                                if (shareItem != null)
                                {
                                    // An empty text from buildNowPlayingText, for example an item
                                    // with neither title nor uri, falls back to "listening to"
                                    // plus the app name.
                                    String text = buildNowPlayingText(shareItem);

                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                audioItem.type.isLiveStream();

                                // The item must be stored before showDialog(3), because
                                // onPrepareDialog for the progress dialog reads
                                // pendingTrackInfoItem to decide which info task to start.
                                pendingTrackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                case 11: // Download and play
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts AudioCacheService with the uri and AUTOPLAY true,
                                // so the download still happens before the binding completes.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String label = getString(R.string.Audio339991_activity_title);
                            }
                        }
                    }
                    break;

                case 12: // Download for later
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Same path as "download and play", with autoplay false in
                                    // both the direct call and the intent.
                                    audioCacheService.downloadFile(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel the download
                    {
                        // Cancelling needs the bound cache service. There is no intent fallback
                        // here, so the action does nothing before cacheConnection connects.
                        if (playlist != null && audioCacheService != null)
                        {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play this track.
                case 15:
                    {
                        playTrack(index);

                        String eventName = getEventName();
                        String label = getString(R.string.Audio339991_activity_title);
                    }
                    break;

                case 16: // Pause this track
                    {
                        if (audioService != null && playlist != null)
                        {
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing. Choosing them on any other row does
                            // nothing.
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                            if (isCurrentTrack)
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17: // Stop this track
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                            if (isCurrentTrack)
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18: // Reset this track
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean resetTrack = false;

                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                            // The current track is rewound in the service and its stored progress
                            // zeroed. Any other row only has its stored progress zeroed, and only
                            // when the cache service is bound. The list is redrawn whenever either
                            // reset happened.
                            if (isCurrentTrack)
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);

                                resetTrack = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);

                                resetTrack = true;
                            }

                            if (resetTrack)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete the cached file of this track
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                // Deletion, like downloading, falls back to a DELETE intent when
                                // the cache service is not yet bound.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    {
                        handled = super.onContextItemSelected(item);
                    }
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. Between those points
     * it may still be null, so most uses check it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Remember which sound action and row are waiting on a permission dialog. -1 in either means
     * nothing is pending. Request types 1, 2 and 3 become setTrackAsSound types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * inactiveColor is always reassigned by applyThemeColors. accentColor keeps this initial value
     * when that method gets -1 and no toolbar_theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Holds the single running sync. cacheConnection starts one only if none exists, the playlist
     * receiver cancels the old one before replacing it, and onStop cancels it and sets this to
     * null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the playlist comes from Audio339991_PlaylistManager rather than being built inline.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean needRefreshAction;
    /**
     * When true, the next refreshList or service connection that has both a playlist and a service
     * starts track 0 and clears the flag.
     */
    private boolean pendingPlaylistLoad;

    /**
     * serviceBound is set once playbackConnection connects. serviceStartRequested marks a bind
     * already in flight, so onStart does not bind twice. onStop unbinds if either is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility applied on the next blink tick. It is flipped after each tick, so the label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved under
     * "StatusText" and compared with no_track by the stop handling.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, normally the main thread. showTrackInfoDialog relies on this to
     * touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh action item, which exists only after onCreateOptionsMenu. startProgressWhenReady
     * remembers a spinner request made before then, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private Playlist playlist;

    private int displayRotation = -1;

    private int controlsBackgroundColor;

    /**
     * Set when the activity hands over a non-configuration instance during recreation, and cleared
     * in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list scroll position and playback state are saved here so refreshList can restore the
     * scroll on the next build.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private PlaylistLoader metadataTask;

    private View trackInfoScrollTarget;

    /**
     * False whenever either the service or the playlist is null, so callers can use it as their
     * null guard before calling audioService.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service plays the playlist shown by this activity.
        return (
            (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Always returns "audio_event", because the lower-cased literal is fixed.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri if the
     * item shows it. For example, title "T", artist "A" and year "Y" give "T (A, Y)". With no
     * title, the uri alone is used. A non-empty text is wrapped in the listening_to string; an
     * empty one is returned as "", so the caller falls back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";

                    if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasAlbum)
                            trackTitle += ", " + album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                boolean hasTrackUri = item.isRemote();
                if (hasTrackUri)
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.uri;
                }

                text = trackTitle;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        // The non-empty result is formatted through listening_to. With title "T", artist "A" and
        // no album or year, the argument is "T (A)".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
    private static boolean enabledByDefault = true;

    /**
     * A non-empty result puts the stream's song title under the item title, separated by two line
     * separators, and builds the status text from online state, listener counts, peak, maximum and
     * bitrate. Example: item "News" with song "Live" gives "News", two line separators, then
     * "Live". Artist, album and year are always cleared, so those dialog sections hide. The test
     * compares against the DownloadResult.empty() reference.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast;

        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from an info task's listener on any thread. The work is posted to the handler
     * so the dialog calls run on that handler's thread. Clearing trackInfoTask and
     * pendingTrackInfoItem first means a later recreation does not restart the fetch.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The order is: remove the progress dialog, fill the fields, then show dialog
                    // 2, whose onPrepareDialog reads those fields. removeDialog also discards
                    // dialog 3, so the next request builds a fresh one.
                    removeDialog(3);

                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0; // If the content changes then reset the scroll position

                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is placed in the static holder
     * first, so the manager service reads the current instance when it handles SAVE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.SAVE", null, this, Audio339991_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339991_playlist.json");

        Audio339991_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Skips the save while the manager is already saving, so a save started by expansion is not
     * overlapped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audio339991_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        resumeTimeDisplay();

        if (serviceBound || serviceStartRequested)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }

        // The cache service is bound on every onStart, so it is unbound unconditionally here, and
        // its reference is dropped so no path calls it while unbound.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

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

        // Cached view references are dropped. The next setTrackTitle or resetSeekBar looks them up
        // again, and updatePlayerControls then resets the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Only expandable playlists are reloaded. An EXPANDED status re-runs the expansion, and a
     * SAVED status loads the file with a 24-hour maximum age (1000 × 60 × 60 × 24 = 86,400,000
     * ms). Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio339991_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1000 * 60 * 60 * 24); // 24 hours
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The first call creates the PlaylistAdapter, wired to this activity as item and context-menu
     * listener. Later calls only swap the playlist into the existing adapter. The scroll is then
     * restored from "listIndex", which savePlaybackPosition wrote.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339991));
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending autoplay starts track 0 only when the service is stopped, or paused on a
        // different playlist. A service paused on this same playlist keeps its position.
        if (pendingPlaylistLoad && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);

            pendingPlaylistLoad = false;
        }
    }

    /**
     * onCreate passes 0 when track info was showing or being fetched, and 24 hours otherwise.
     * onRestart always passes 24 hours.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.LOAD", null, this, Audio339991_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339991_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The holder is seeded with an empty playlist that carries the id, the preference modes and
     * the owner class. The resource array ids tell the manager where the files, titles,
     * descriptions and types are. The refresh spinner stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339991_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio339991/playlist_817945_548182_339991";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio339991_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339991_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339991_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339991_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339991_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339991_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is on this playlist. Example: playing is true but the service plays another list, so
     * current is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean current = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (current)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (current)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null service, a null or empty uri, or a path that does not exist. CacheSyncTask
     * relies on this to clear saved flags.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * A null url never differs, so a live stream with no uri is not queried. The dialog opens with
     * an empty result instead.
     */
    private boolean differsFromLastUrl(String url)
    {
        boolean differs = url != null && !url.equals(lastFailedUrl);

        return differs;
    }

    /**
     * The pending fields are written first so the rationale dialog and onRequestPermissionsResult
     * can find the row later. The request code equals the request type. If the permission is
     * already granted, the action runs now: type 3 maps to sound type 4, so an alarm request calls
     * setTrackAsSound(index, 4).
     */
    private void handleStoragePermission(int requestType, int itemIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the request code
                                // matches whatever is pending at click time.
                                ActivityCompat.requestPermissions(Audio339991.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case 1:
                    setTrackAsSound(itemIndex, 1);
                    break;

                case 2:
                    setTrackAsSound(itemIndex, 2);
                    break;

                case 3:
                    setTrackAsSound(itemIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks the access again and, if granted, continues to the storage
     * check with the pending fields.
     */
    private void handleWriteSettingsPermission(int requestType, int itemIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Back or
     * outside-tap dismissal goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored. One Toast instance is reused with new text instead of
     * creating a new one each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
     * stored as 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // Determine the top completely visible item and save it
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stored names are read with OFF as the default. valueOf either returns a constant or throws,
     * so the playlist or service fallback is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * OFF uses the plain icon in the inactive color. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the plain icon, both finishing with the accent filter applied at the end of the
     * method. Any other value returns early after setting the inactive filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    {
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                        color = inactiveColor;
                    }
                    break;

                case ONE_TRACK:
                    {
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                        color = accentColor;
                    }
                    break;

                case ALL_TRACKS:
                    {
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                        color = accentColor;
                    }
                    break;

                default:
                    {
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the service, then the playlist, the icon and the "REPEAT_MODE"
     * preference. loadRepeatMode reads that preference, so later reads see the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The type is 1 (ringtone), 2 (notification) or 4 (alarm). getSoundTypeName throws for any
     * other value. The request is refused with a toast when external storage is not mounted, when
     * the item is a live stream, or when a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int ty)
    {
        boolean canSet = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
            canSet = true;

        if (canSet)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ty));

                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ty == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ty);

                        startService(intent);
                    }
                }
                else
                {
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
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ty));

            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The values match setTrackAsSound's types. Example: 4 gives R.string.alarm_sound. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int typeId;
        switch (type)
        {
            case 1:
                typeId = R.string.ringtone;
                break;

            case 2:
                typeId = R.string.notification_sound;
                break;

            case 4:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * The row is marked current first, so the list highlights it even when no service is available
     * yet. Playback starts only when the adapter returns an item and the service is connected, and
     * the service is given this playlist before the PLAY intent names the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio339991.this, audioService.getClass());

            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlayerControls, or the next service
            // connection, set the title again from the service's now-playing text.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and serviceStartRequested
            // keeps onStart from binding a second time.
            if (!serviceBound)
            {
                serviceStartRequested = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    /**
     * Also clears startProgressWhenReady, so a spinner requested before the menu existed is not
     * shown later.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the view is missing, so the title survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent color. SEQUENTIAL resets the
     * drawable and uses the inactive color. Any other value returns early after setting the
     * inactive filter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int col;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                        col = inactiveColor;
                    }
                    break;

                case SHUFFLE:
                    {
                        col = accentColor;
                    }
                    break;

                default:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    return;
            }

            button.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as loadRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The activity playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder reports an order different from the activity's, so a
     * service list already matching the fresh order keeps it. The mode is then persisted for
     * loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Ensure that this playlist is shuffled
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean orderChanged = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (orderChanged)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Moves the service onto a newly loaded playlist without losing its current track. If the
     * service list does not match the new one and has a different identity, nothing is changed.
     * Example: the service index is 3, but its current item is Y. newPlaylist.indexOf(Y) returns
     * -1, indexOfUri finds Y's uri at 7, and the new playlist's current index becomes 7. The
     * playback state is copied over before the service receives the playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Determine the proper track index in the new playlist. The track should
                    // remain the same when the new playlist is loaded.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            // If we can't find an exact match, look the track up by its uri
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Stopping the blink leaves the label at whatever visibility the last tick set, so it is
     * forced visible here.
     */
    private void resumeTimeDisplay()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the ticks that toggle the current-time label. They continue until resumeTimeDisplay
     * stops them.
     */
    private void pauseTimeDisplay()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the time label shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Both icons are read from preferences rather than from the playlist, so they match what the
     * next load will apply.
     */
    private void updateModeIndicators()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * onCreate reads these keys back, since onRestoreInstanceState adds nothing. The dialog's
     * scroll offset is captured only while the info dialog is showing and its view exists.
     * Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                // Save the dialog's scroll position
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1, 2 and 3 are the ones handleStoragePermission passed and map to sound types
     * 1, 2 and 4. A denied or empty result does nothing. The pending fields are cleared in every
     * case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by handleWriteSettingsPermission. The grant is
     * checked again rather than trusting resultCode. The pending action continues only if both
     * pending fields are set; a denial drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the inflated view, showing a section only when its text is non-empty. For dialog 3 it starts
     * the info fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                {
                    if (showingTrackInfo)
                    {
                        if (trackInfoView != null)
                        {
                            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                            if (titleText != null)
                                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                            View artistLine = trackInfoView.findViewById(R.id.artist_line);
                            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.VISIBLE);

                                if (artistLine != null)
                                    artistLine.setVisibility(View.VISIBLE);

                                if (artistText != null)
                                {
                                    artistText.setText(trackInfoArtist);
                                    artistText.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.GONE);

                                if (artistLine != null)
                                    artistLine.setVisibility(View.GONE);

                                if (artistText != null)
                                    artistText.setVisibility(View.GONE);
                            }

                            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                            View albumLine = trackInfoView.findViewById(R.id.album_line);
                            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.VISIBLE);

                                if (albumLine != null)
                                    albumLine.setVisibility(View.VISIBLE);

                                if (albumText != null)
                                {
                                    albumText.setText(trackInfoAlbum);
                                    albumText.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.GONE);

                                if (albumLine != null)
                                    albumLine.setVisibility(View.GONE);

                                if (albumText != null)
                                    albumText.setVisibility(View.GONE);
                            }

                            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                            View yearLine = trackInfoView.findViewById(R.id.year_line);
                            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                            if (trackInfoYear != null && trackInfoYear.length() > 0)
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.VISIBLE);

                                if (yearLine != null)
                                    yearLine.setVisibility(View.VISIBLE);

                                if (yearText != null)
                                {
                                    yearText.setText(trackInfoYear);
                                    yearText.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.GONE);

                                if (yearLine != null)
                                    yearLine.setVisibility(View.GONE);

                                if (yearText != null)
                                    yearText.setVisibility(View.GONE);
                            }

                            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.VISIBLE);

                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.VISIBLE);

                                if (shoutcastText != null)
                                {
                                    shoutcastText.setText(trackInfoShoutcast);
                                    shoutcastText.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.GONE);

                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.GONE);

                                if (shoutcastText != null)
                                    shoutcastText.setVisibility(View.GONE);
                            }

                            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.VISIBLE);

                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.VISIBLE);

                                if (descriptionText != null)
                                {
                                    descriptionText.setText(trackInfoDescription);
                                    descriptionText.setVisibility(View.VISIBLE);

                                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null)
                                    {
                                        // The scroll is posted so it runs after the text has been
                                        // laid out. An earlier scrollTo could be clamped against
                                        // the old content height. The restore happens only when a
                                        // description is shown.
                                        scrollView.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                scrollView.scrollTo(0, trackInfoScrollY);
                                                            }
                                                        });
                                    }
                                }
                            }
                            else
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.GONE);

                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.GONE);

                                if (descriptionText != null)
                                    descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item != null)
                    {
                        // A live stream is queried through StreamInfoTask only when its uri
                        // differs from lastFailedUrl. Otherwise the dialog opens straight away
                        // with an empty result and no stream details.
                        if (item.type.isLiveStream())
                        {
                            // A live stream is queried only when its uri differs from lastFailedUrl.
                            // Otherwise the dialog opens straight away with an empty result and no
                            // stream details.
                            if (differsFromLastUrl(item.uri))
                            {
                                pendingTrackInfoItem = item;

                                StreamInfoTask.DownloadListener infoTaskListener = new Audio339991DownloadListener(this, item);

                                StreamInfoTask task = new StreamInfoTask(infoTaskListener);
                                trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                            }
                            else
                            {
                                showTrackInfoDialog(item, DownloadResult.empty());
                            }
                        }
                        else
                        {
                            pendingTrackInfoItem = item;

                            TrackInfoListener infoTaskListener = new Audio339991TrackInfoListener(this, item);

                            // Assets are opened with the playlist folder as a prefix. Example:
                            // folder "audio" and uri "t1.mp3" give "audio/t1.mp3". If openFd
                            // fails, the task is dropped and a runnable is posted for this item.
                            if (item.isAsset())
                            {
                                AssetInfoTask task = new AssetInfoTask(infoTaskListener);
                                trackInfoTask = task;

                                try
                                {
                                    String assetName = item.uri;
                                    String folder = (playlist != null) ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder))
                                        assetName = folder + "/" + assetName;

                                    AssetFileDescriptor fd = getAssets().openFd(assetName);
                                    task.execute(new AssetFileDescriptor[] { fd });
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();

                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Audio339991ShowTrackInfoRunnable(this, item));
                                    }
                                }
                            }
                            else
                            {
                                // Any item that is neither a live stream nor an asset is read by
                                // FileInfoTask, using its uri.
                                FileInfoTask task = new FileInfoTask(infoTaskListener);
                                trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                            }
                        }
                    }
                    else
                    {
                        // With no pending item, the progress dialog is removed and the failure told
                        // on the next message.
                        if (handler != null)
                        {
                            handler.post(new Audio339991TrackInfoErrorRunnable(this));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Saved state is read in onCreate, so nothing more is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each tick flips the current-time label between visible and invisible. resumeTimeDisplay
     * stops the ticks and forces it visible. pauseTimeDisplay starts the ticks.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Toggle the current time text
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // The flag is flipped after each tick, so successive ticks alternate the label
                // between visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then reposts itself every 1000 ms
     * while the service is playing. Once playback stops, or the seek bar or service is gone, it is
     * not reposted and the chain ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connects the activity to AudioService. It copies the service reference, updates the
     * controls, restores the paused blink, and then reconciles playlists. If the service already
     * holds this playlist, the activity adopts the service's instance so both share one current
     * index and order. Otherwise the service receives the activity's list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                pauseTimeDisplay();

            // Sync the service with the current playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist is replaced with the activity's. A non-empty
                // one with a different identity is left alone, so playback started from another
                // screen continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The flag is cleared after starting track 0, so a later reconnect does not
                // restart playback.
                if (pendingPlaylistLoad)
                {
                    playTrack(0);

                    pendingPlaylistLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache records are queued for loading from "Audio339991_cache.dat", and a
     * sync starts only if none is running. A playlist that arrives later starts its own sync from
     * PlaylistManagerReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Restore playlist progress
            audioCacheService.queueLoad("Audio339991_cache.dat");
            if (cacheSyncTask == null)
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339991.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;

            metadataTask = null;
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators registered in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;

                            Intent intent = new Intent(audioService.getPlayAction(), null, Audio339991.this, audioService.getClass());

                            // Plays the playlist's current index, or index 0 when there is no
                            // playlist. The service receives this playlist first so the index
                            // refers to it.
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                            startService(intent);

                            String eventName = getEventName();
                            String label = getString(R.string.Audio339991_activity_title);
                        }
                    }
                    break;

                case R.id.stop:
                    {
                        if (audioService != null)
                        {
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio339991.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.prev:
                    {
                        // While the service plays this playlist, prev and next are sent to the
                        // service. Otherwise only the list selection moves, and nothing starts
                        // playing.
                        if (isPlayingCurrentPlaylist())
                        {
                            Intent intent = new Intent(audioService.getPrevAction(), null, Audio339991.this, audioService.getClass());
                            startService(intent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.previous();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                Toast.makeText(Audio339991.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case R.id.next:
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            Intent intent = new Intent(audioService.getNextAction(), null, Audio339991.this, audioService.getClass());
                            startService(intent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                Toast.makeText(Audio339991.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case R.id.pause:
                    {
                        if (audioService != null)
                        {
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio339991.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    {
                        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                        // playlist field.
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        else
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode repeatMode = loadRepeatMode();

                        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                        // with a toast for each step.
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only when the service plays
     * this playlist. The duration, position, total time and progress loop are set only when the
     * service has a track. The change listener is replaced on every call, and its seeks reach the
     * service only for this playlist, though dragging always updates the time label.
     */
    private void updatePlayerControls()
    {
        // Update the seekbar with the current track (or clear it)
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();

                if (hasTrack)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached view reference has
                    // been cleared, as after playTrack or onStop. Otherwise the broadcast-driven
                    // title is kept.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binds the playback service once per start cycle. The cache service is bound on every onStart
     * because onStop always unbinds it. Receivers are registered only when null, and onStop
     * unregisters and nulls them, so each is registered once per start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter mediaIntentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");

            mediaIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            mediaIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            mediaIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, mediaIntentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter si = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_LOADED");

            si.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            si.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            si.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            si.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.ERROR");
            si.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, si);
        }

        updatePlayerControls();
    }

    /**
     * Inflates the controls stub, wires the click listeners, restores saved state, and then either
     * starts a playlist load through the manager or builds the playlist inline. A load already
     * running in the manager is left to finish, and its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio339991_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);

            View controlsView = controlStub.inflate();
            if (controlsView == null)
                controlStub.setVisibility(View.GONE);
        }

        ImageButton button;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeColors.getThemeId(this);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An info dialog that was showing also counts as getting info, so a zero maximum age
            // is requested below.
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistLoad = false;

        boolean playlistIsLoading = Audio339991_PlaylistManager.isLoading(this);

        if (!playlistIsLoading)
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio339991_track_types, R.array.Audio339991_track_files);

            // Expandable playlists are loaded by the playlist manager
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // 24 hours normally. When the info dialog was showing or being fetched before
                // recreation, 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 1000 * 60 * 60 * 24 : 0);
            }
            // Not expandable, build it right here
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio339991/playlist_817945_548182_339991";

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio339991_track_files, R.array.Audio339991_track_titles, R.array.Audio339991_track_descriptions, R.array.Audio339991_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // While a load is in flight, the expandable flag is recomputed only for a fresh start.
            // A restored activity already read it from the bundle. A running expansion brings back
            // the spinner.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio339991_track_types, R.array.Audio339991_track_files);

            if (Audio339991_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * With -1, the accent becomes the text color of the toolbar_theme, when that attribute
     * resolves. The inactive color is derived from the same theme's secondary text color, falling
     * back to the accent. Play, pause, prev, next and the time and title text use the accent;
     * shuffle and repeat start inactive until their update methods recolor them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Transport controls
        //
        // Play/Pause
        ImageView icon;
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Track title text
        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        // Current time text
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        // Previous/Next
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Transport indicators
        //
        // Shuffle
        //
        // Repeat
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Total time text
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshAction()
    {
        boolean startInProgress = false;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startInProgress = true;
        }

        startProgressWhenReady = !startInProgress;
    }

    /**
     * Transport control views
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only for
     * playlists that need it, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    Toast.makeText(Audio339991.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    savePlaybackPosition();

                    String eventName;
                    String label;

                    expandPlaylist();
                    eventName = getEventName();
                    label = getString(R.string.Audio339991_activity_title);

                    handled = true;
                }
                break;

            // The text is the service's now-playing text plus a remote uri when the service has a
            // track. Otherwise it is the playlist's current item, built by buildNowPlayingText.
            // The app name is the last fallback. The no_track message is never shared as a title.
            case R.id.share:
                {
                    String text = "";

                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState later read.
     * Both its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it cancels the running info task and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The ticked submenu entries follow the stored modes, so the menu agrees with the indicators
     * even before any playlist is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ;

                MenuItem shuffleItem = shuffleSubMenu.findItem(menuItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Check the repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        {
                            repeatMenuItemId = R.id.repeat_mode_single;
                        }
                        break;

                    case ALL_TRACKS:
                        {
                            repeatMenuItemId = R.id.repeat_mode_all;
                        }
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A running info task is cancelled so its listener cannot show a dialog on the dead activity.
     * The service reference is dropped last.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }
}
