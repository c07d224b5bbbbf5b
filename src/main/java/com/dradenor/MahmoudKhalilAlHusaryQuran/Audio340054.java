/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls. It drives a bound AudioService by sending it start-service intents
 * built from the service's own action strings. It keeps per-track download records in a bound
 * AudioCacheService in line with the list and the player through PlaylistCacheSyncTask. The
 * playlist is either built at once from resource arrays or, when it needs expanding, requested
 * from the playlist manager service, whose broadcasts deliver it later to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop saves, cancels, unbinds
 * and unregisters in turn. Long-pressing a row opens actions that include setting it as a system
 * sound, which passes through write-settings and storage permission steps, sharing, showing track
 * details and managing cached files.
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
 * Acts as the control-bar click listener and as the adapter's row-click and context-menu listener;
 * refreshList passes this activity to the PlaylistAdapter for all three roles.
 */
public class Audio340054 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed-dialog API. DIALOG_GETTING_INFO shows a progress dialog, and its
     * onPrepareDialog case starts the task that fetches details. DIALOG_TRACK_INFO shows the
     * details once showTrackInfo has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player. It clears the saved flag of records that fail the file test, starts queued
     * downloads, resets stale PLAYING or STREAMING states to STOPPED and marks the current track
     * as STREAMING, PLAYING or PAUSED. It returns whether any record changed, and onPostExecute
     * then redraws the list. It reads the activity's fields from the worker thread, so activity
     * must be assigned before execute, as every creator in this class does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by the creator right after construction and read by both doInBackground and
         * onPostExecute.
         */
        Audio340054 activity;

        /**
         * No cleanup is needed on cancel; AsyncTask calls this instead of onPostExecute, so a
         * cancelled pass never redraws the list.
         */
        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast cannot fail.
            Boolean updated = (Boolean)result;

            // A pass cancelled by onStop, or replaced because a new playlist arrived, leaves the
            // list alone even if it changed records before stopping.
            if (!isCancelled() && updated == true)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Maps the URI to the cache service's file path for it and tests that the file exists; a
         * null or empty URI counts as missing without asking the service.
         */
        private boolean fileExists(AudioCacheService cacheService, String uri)
        {
            return uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Set whenever any record is written and returned so the UI thread knows whether the
            // rows need redrawing.
            boolean updated = false;
            // Snapshots of the activity's fields; either service may be null if it has not
            // connected yet or onStop has unbound it, and a null player selects the simpler loop
            // further down.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && cacheService != null)
            {
                // Get preferences
                boolean deleteInvalidFiles = CacheSettings.isCacheEnabled();
                // With caching disabled, deleteInvalidFiles is false, so every saved record met
                // below fails the validity test and is marked unsaved whether or not its file
                // exists.
                boolean startCaching = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // Live states are taken from the player only when it holds a playlist with
                    // this one's identity; otherwise playingItem is AudioItem.empty() and, because
                    // playingThePlaylist is false, the live-state branch at the end of the loop
                    // never runs.
                    boolean playingThePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem playingItem = playingThePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    // isCancelled is checked on every pass, so a cancel from onStop or from a
                    // newer sync ends the loop early and leaves the remaining records untouched.
                    for (int t = 0, trackCount = playlist.size(); t < trackCount &&
                            isCancelled() == false; t++)
                    {
                        AudioItem item = playlist.getItem(t);

                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isPlaying = item.isSameAs(playingItem);

                            // Only tracks that already have a cache record are reconciled here;
                            // tracks without one still reach the live-state step below.
                            if (cacheService.hasItem(uri))
                            {
                                CacheItem thisItem = cacheService.getItem(uri);

                                if (thisItem.saved)
                                {
                                    // Example: caching on and file present keeps the record saved;
                                    // caching on and file missing, or caching off, clears the
                                    // saved flag and sets updated.
                                    boolean validFound = (deleteInvalidFiles && fileExists(cacheService, uri));

                                    if (validFound == false)
                                    {
                                        cacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState currentState = thisItem.state;

                                // Auto-download starts only for QUEUED records of downloadable,
                                // non-live items; the flags passed match the plain Download menu
                                // action rather than Download and play.
                                if (startCaching && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    // If this track is queued then start caching in the background
                                    // (if it's not a live stream)
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                        cacheService.downloadFile(item.uri, false, false);
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING)
                                {
                                    // If not playing this track then set its state to STOPPED
                                    if (isPlaying == false || playingThePlaylist == false)
                                    {
                                        // A record left as PLAYING or STREAMING is reset to
                                        // STOPPED when the player is on another playlist or
                                        // another track, so at most the player's current row keeps
                                        // a live state.
                                        cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // If playing the playlist and is this the selected track then set its
                            // state as appropriate
                            if (playingThePlaylist && isPlaying)
                            {
                                // Stays null when the player is neither playing nor paused, for
                                // example stopped, in which case the record keeps whatever state
                                // it had.
                                CacheItem.CacheState newState = null;

                                if (audioService.isPlaying())
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else
                                if (audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;

                                // Update item state
                                if (newState != null)
                                {
                                    // Written on every pass for the current track while the player
                                    // is playing or paused, so updated is then true even when the
                                    // stored state was already the same.
                                    cacheService.setItemState(uri, newState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Update all saved items
                    for (int t = 0, trackCount = playlist.size(); t < trackCount &&
                            isCancelled() == false; t++)
                    {
                        // Without a bound player only the saved flags are checked, by the same
                        // rule as above; play states are left as they are.
                        AudioItem item = playlist.getItem(t);

                        if (item != null)
                        {
                            String uri = item.uri;

                            // Invalidate the file if it does not exist
                            if (cacheService.hasItem(uri) &&
                                    cacheService.getItem(uri).saved)
                            {
                                boolean validFound = (deleteInvalidFiles && fileExists(cacheService, uri));

                                if (validFound == false)
                                {
                                    cacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else
            if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            // Boxed because the raw AsyncTask declares its result as Object.
            return new Boolean(updated);
        }
    }


    private static boolean enabled = true;

    /**
     * Shared by all instances; shouldShowAds asks it with the policy key "none".
     */
    private static AndromoActivity.AdPolicy adHelper =
            new AndromoActivity.AdPolicy();

    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a
     * set-sound request across the settings screen and the permission dialogs; -1 in either means
     * nothing is pending.
     */
    private int controlsColor, pendingPermissionType = -1, pendingItemIndex = -1;
    /**
     * Resolved in onCreate when still -1 and used to look up the app name for share text.
     */
    int themeId = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same value and are overwritten by applyThemeColors from onCreate;
     * activeColor tints the main controls and an enabled indicator, inactiveColor a disabled
     * indicator.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * serviceBound becomes true when the playback service connects; serviceBinding is true from
     * the bind call until onStop, so onStart does not bind twice while a connection is pending.
     * The MenuEnabled flags gate the matching context and options menu entries.
     */
    private boolean serviceBound = false, serviceBinding = false,
            ringtoneMenuEnabled = true, notificationMenuEnabled = true,
            alarmMenuEnabled = true, shareMenuEnabled = true, shareOptionEnabled = true;
    /**
     * Set by the two service connections; nearly every method null-checks them because the
     * activity runs before binding completes and after onStop clears or unbinds them.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader cacheHelper;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one pass is kept: each new one cancels the previous, and onStop cancels and clears
     * it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread with the activity, so runnables posted from the details callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Track information dialog
    private View trackInfoView;
    /**
     * True while the details dialog is meant to be open; saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState and reapplied by a post
     * in onPrepareDialog once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Dialog contents written by showTrackInfo; a null or empty field hides its heading, divider
     * and text in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; saved as a parcelable so a recreated activity can
     * repeat the fetch, and cleared once a result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewUrl: a live stream whose URI equals this value gets an empty result
     * straight away instead of a network task. Saved and restored across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * playlistIsExpandable means the list comes from the playlist manager rather than local
     * resources. expandPending, when true, makes refreshList or the playback connection start
     * track 0. retainingInstance is set during configuration retention and cleared on pause.
     * startProgressWhenReady and needRefreshAction defer the refresh spinner until the options
     * menu exists.
     */
    private boolean
            playlistIsExpandable, expandPending,
            retainingInstance,
            startProgressWhenReady, needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only when needRefreshAction kept the refresh entry in the menu; while it is null,
     * showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, saved across recreation so the title label can be
     * restored before the player reconnects.
     */
    private String statusText;

    /**
     * A background of -1 keeps the layout's own color; any other value is stored and painted on
     * the controls bar. The foreground goes to applyThemeColors, where -1 means derive it from the
     * toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        // Set background color of the music controls
        if (backgroundColor != -1)
        {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row index, so the chosen item alone
     * identifies both. Track info is offered only for a non-null item, and ringtone only on a
     * device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio340054_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio340054_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, loads the banner into the content ad container again.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the pending set-sound request resumes with the stored type and index; if
     * not, the pending pair is cleared so a later grant does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings permission request
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
            } else
            {
                pendingPermissionType = pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop go to the player as
     * intents; previous and next move the player when it holds this playlist and otherwise only
     * move the on-screen selection; shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed to the player first so the TRACK_INDEX extra refers
                    // to it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio340054_activity_title);
                }
            } else
                if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else
                if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else
                if (id == R.id.prev)
            {
                // When the player is not on this playlist, previous only moves the list's
                // selection and redraws; nothing starts playing. Next below follows the same rule.
                if (isPlaylistPlaying())
                {
                    String action = audioService.getPrevAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
                if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
                if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference rather
                // than the playlist, so the button works before a playlist has loaded.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
                if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is applied,
                // saved and announced with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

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
                }
            }
        }
    }

    /**
     * Group id picks the action (1 to 3 sound types, 4 share, 6 details, 11 to 19 cache and
     * playback actions) and item id is the row index set in onCreateItemContextMenu. Known groups
     * return true even when their conditions fail and they fall through to break; unknown groups
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Items with id -1 go to the base class before any group is examined.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent;
        boolean updated = false;

        switch (groupId)
        {
            // Set as ringtone
            case 1:
                // Without system write-settings access the user is first sent through
                // requestWriteSettingsPermission; onActivityResult later resumes
                // setRingtoneWithPermission with the same type and index. Groups 2 and 3 follow
                // the same path.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);

                    return true;
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);

                    return true;
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);

                    return true;
                }
                break;

            // Share
            case 4:
                if (shareMenuEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        String message;

                        if (playlistItem != null)
                        {
                            // describeTrack already wraps a non-empty result in the listening_to
                            // text; an empty result falls back to a listening_to line naming the
                            // app.
                            message = describeTrack(playlistItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else
                        {
                            int errMsg = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // The fetch itself starts in onPrepareDialog for DIALOG_GETTING_INFO,
                        // which reads pendingTrackItem, so it must be set before showDialog.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Only downloadable, non-live items are accepted. With the cache service bound
                    // the download is requested directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true starts the service.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri, false, true);
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio340054_activity_title);
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Same as Download and play, but AUTOPLAY is false, matching the flags of the
                    // direct call.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri, false, false);
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; without it the case falls through to
                // the final return with no effect.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play
            case 14:
            // Both group ids start the row through playTrack.
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio340054_activity_title);
                return true;

            // Pause
            case 16:
                // Acts only when the player holds this playlist and the row is its current track;
                // the same rule guards Stop below.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Reset playback position
            case 18:
                // Resets stored progress to 0. For the current track of the playing list the
                // player also seeks to 0; for any other row only the cache record changes, which
                // needs the cache service. The list redraws only if something was reset.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);

                        updated = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        return true;
                    }
                }
                break;

            // Delete cached file
            case 19:
                // Deletes through the bound cache service when available, otherwise through a
                // DELETE intent to the service with the item's URI.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires the control bar and list, restores the dialog and menu state, and obtains the
     * playlist: built at once from resource arrays when it needs no expanding, or requested from
     * the playlist manager otherwise, with the result handled later by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio340054_activity_title);

        // The controls start as a ViewStub. setInflatedId(NO_ID) leaves the inflated root with its
        // own layout id instead of the stub's. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialise the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without null checks here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeColors.getThemeId(this);

        boolean restoredPlaylist = false;

        // Restores the fields onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            // Restore saved state

            // Track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True only when a details fetch was in progress; together with showingTrackInfo it
            // selects a max age of 0 instead of 86400000 for the load below.
            restoredPlaylist = pendingTrackItem != null;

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

            // Action bar menu
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;

        // If the manager is already loading or expanding, no new request is made; only the refresh
        // flags are set and the result arrives by broadcast.
        if (!Audio340054_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expand/get the list of tracks.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio340054_track_types, R.array.Audio340054_track_files);

            if (playlistIsExpandable)
            {
                // This list requires expanding so fetch the current version of the
                // playlist via the playlist manager service
                needRefreshAction = true;
                // Example: after recreation mid-fetch or with the details dialog open, max age 0
                // is sent; on a normal start 86400000.
                requestPlaylistLoad(restoredPlaylist || showingTrackInfo ? 0 : 86400000L);
            } else
            {
                // Can expand the list here as resources are available locally
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same id is used in expandPlaylist, so both paths build the playlist under
                // one identity.
                expander.id = "Audio340054/playlist_817945_548182_340054";

                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio340054_track_files,
                        R.array.Audio340054_track_titles, R.array.Audio340054_track_descriptions,
                        R.array.Audio340054_track_types);

                // Modes come from the stored preferences, so a rebuilt playlist keeps the user's
                // shuffle and repeat choice.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = loadPlaylistMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshList();
            }
        } else
        {
            // On a fresh start the refresh action is wanted only for an expandable list; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio340054_track_types, R.array.Audio340054_track_files);
                this.needRefreshAction = playlistIsExpandable;
            }

            if (Audio340054_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive the foreground from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs once; their contents are filled or their work started each
     * time in onPrepareDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task, drops the pending item and removes the dialog, so the
                // next showDialog builds and prepares a fresh one. When no task was started, none
                // of this runs.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                return progress;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // text views and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Use AlertDialog.Builder to create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo so a closed dialog is not
                            // saved as open.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                return dialogBuilder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the action bar when enabled, else removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled == true)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;

            // Remove refresh item
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu and returns its
        // result.
        return super.createOptionsMenu(inflator, menu);
    }

    /**
     * Cancels a running details task and drops references; the services were already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * updated starts true and is reset for items not fully handled here, which then go to the base
     * class. The shuffle entries also reset it, so the base class sees them after the mode has
     * been set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean updated = true;
        String message;

        switch (itemId)
        {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                updated = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                updated = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    updated = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    updated = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    updated = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            // Saves list position and playback state, then asks the manager to expand the playlist
            // again and shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio340054_activity_title);
                break;

            // Prefers the player's now-playing text unless it is empty or the no_track string,
            // appending the URI of a remote current item; else describes the playlist's selected
            // track; else names the app.
            case R.id.share:
                // Create the intent to share details of the listening activity
                message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String selectedName = audioService.getNowPlayingText();

                    if (selectedName != null && selectedName.length() > 0 &&
                            selectedName.equals(getString(R.string.no_track)) == false)
                        message = getString(R.string.listening_to, selectedName);

                    // Include the URL if applicable
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += audioItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    message = describeTrack(audioItem);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;

            default:
                updated = false;
                break;
        }

        if (updated == false)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        } else
            return true;

        return false;
    }

    /**
     * Stores list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For DIALOG_TRACK_INFO it fills the view from
     * the trackInfo fields, hiding any section whose value is null or empty; for
     * DIALOG_GETTING_INFO it starts the task that fetches the details.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while showingTrackInfo is false or before the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new description has been
                                // laid out; scrolling at once would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams use StreamInfoTask on the URI, assets use AssetInfoTask on an opened
            // file descriptor, and other items use FileInfoTask on the URI; each task is kept in
            // infoTask so it can be cancelled.
            case DIALOG_GETTING_INFO:
            {
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream's details are fetched only when its URI differs from lastFailedUrl.
                        // Otherwise the dialog moves on at once with an empty result.
                        if (hasNewUrl(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.DownloadListener callback = new Audio340054DownloadListener(this, audioItem);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else
                            showTrackInfo(audioItem, DownloadResult.empty());
                    } else
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoListener callback = new Audio340054TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try
                            {
                                String assetName = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined with the item URI,
                                // for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                // With a null or empty folder, or no playlist loaded yet, the URI
                                // is used alone.
                                String assetPath;

                                if (path != null && !"".equals(path))
                                    assetPath = path + "/" + assetName;
                                else
                                    assetPath = assetName;

                                // openFd throws IOException for a missing asset; the catch then
                                // clears the task and pending item and posts a runnable with the
                                // item instead of running a task.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex)
                            {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio340054ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else
                        {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else
                {
                    // With no pending item nothing is fetched and the error runnable is posted
                    // instead.
                    if (handler != null)
                    {
                        handler.post(new Audio340054TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Before each display, checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that setRingtoneWithPermission passes as request codes. A
     * grant applies that sound to pendingItemIndex; an empty result array means the request was
     * cancelled. The pending pair is cleared afterwards in every case, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Ringtone
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            // Notification sound
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            // Alarm sound
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Other request codes handled by activity
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = pendingItemIndex = -1;
    }

    /**
     * For a manager-driven playlist, resumes ads and checks the manager's status: EXPANDED expands
     * again, SAVED requests a load with max age 86400000, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio340054_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the details scroll offset is captured only while that
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, guarded by the two flags, always binds the cache service,
     * registers the three receivers if absent and syncs the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running; the connection
            // later sets serviceBound.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it on every stop, so the two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receivers
        if (audioReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Fills the seek bar from the player if it is already bound; otherwise the playback
        // connection does so later.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, stops the blink with the time left visible,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audio340054_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, then clears both flags so the next onStart binds
        // again.
        if (serviceBound == true || serviceBinding == true)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (blinkHelper != null)
            blinkHelper.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle and updateSeekBar look the views up again after the activity
        // restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's text color when the argument
     * is -1, and inactiveColor as that theme's secondary text color relative to activeColor. Play,
     * pause, previous, next and the time labels get the active color; shuffle and repeat get the
     * inactive one.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (themeId != 0)
            {
                Context backgroundColor = ThemeUtils.getThemedContext(this, themeId);

                activeColor = ThemeUtils.getTextColor(backgroundColor);
            }
        } else
            activeColor = color;

        // Starts equal to activeColor so it has a value when the theme lookup below finds nothing.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (themeId != 0)
        {
            Context backgroundColor = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(backgroundColor, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);

    }

    /**
     * Builds the share text. Example: title "T", artist "A" and year "Y" give "T (A, Y)". A web
     * URI follows after a space. With no title, the URI is used alone. A non-empty result is
     * wrapped in the listening_to text; an empty one is returned as it is.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                boolean artistSet = item.artist != null && item.artist.length() > 0;
                boolean albumSet = item.album != null && item.album.length() > 0;
                boolean yearSet = item.year != null && item.year.length() > 0;

                message = item.title;

                // Append any other information we can find
                if (artistSet || albumSet || yearSet)
                {
                    // Append details in brackets
                    message += " (";

                    // Example without an artist: album "B" and year "Y" give "T (B, Y)"; a year
                    // alone gives "T (Y)"; an artist with only a year gives "T (A, Y)".
                    if (artistSet)
                    {
                        message += item.artist;

                        if (albumSet)
                            message += ", " + item.album;

                        if (yearSet)
                            message += ", " + item.year;
                    } else
                    if (albumSet)
                    {
                        message += item.album;

                        if (yearSet)
                            message += ", " + item.year;
                    } else
                    if (yearSet)
                        message += item.year;

                    message += ")";
                }

                if (item.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += item.uri;
                }
            } else
            if (item.uri != null && item.uri.length() > 0)
                message = item.uri;
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Returns false only for PHONE_TYPE_NONE; with no telephony manager available it reports phone
     * service as present.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
            // Check if this device supports phone services (i.e. not Wi-Fi only)
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;

        return true;
    }

    /**
     * Removes the spinner action view and cancels any deferred request to show it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * True when the player is bound and holds a playlist with this one's identity, whether
     * playing, paused or stopped; handlers use it to ignore player events for other lists.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Checks whether the cached file for the given URI exists
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, so the fallback below is
     * reached only when prefs is null.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        final SharedPreferences prefs =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadPlaylistMode under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        final SharedPreferences prefs =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (this.playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible and the layout manager
     * reports -1, plus the playlist's playback state and current index when there is one.
     * refreshList reads listIndex back. Nothing is written without a layout manager.
     */
    private void savePlaybackState()
    {
        // Get the current list view index
        int pos = 0;

        if (layoutManager != null)
        {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
                pos = 0;

            // Save the last list view index for the user
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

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
     * Publishes the playlist through the manager's static slot before starting the save, so the
     * manager finds this list when the SAVE intent arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.SAVE", null,
                this, Audio340054_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340054_playlist.json");
        Audio340054_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Records the pending pair, then explains the need in a confirm dialog. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult;
     * cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int index)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = index;

        // Need to get permission to write settings
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No button clicked or cancelled
                        pendingPermissionType = pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Forget about it
                pendingPermissionType = pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Second gate, storage write permission. Without it the user is either shown a rationale first
     * or asked directly, and the sound type is the request code so onRequestPermissionsResult
     * knows which sound to set. With it the sound is applied now and the pair cleared.
     */
    private void setRingtoneWithPermission(int permissionType, int index)
    {
        pendingPermissionType = permissionType;
        this.pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Let the user know why we need the permission and ask them whether to
                // get it
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio340054.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked or cancelled
                                pendingPermissionType = pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Forget about it
                        pendingPermissionType = pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            } else
            {
                // Just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else
        {
            switch (permissionType)
            {
                case 1:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = pendingItemIndex = -1;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState.
     */
    @SuppressWarnings("deprecation")
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio340054));
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the user's position in the list
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Starts track 0 when the player is stopped, or paused on another playlist, then clears
        // the flag so it acts only once.
        if (expandPending && playlist != null && audioService != null)
        {
            boolean playingThePlaylist = this.playlist
                    .isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && playingThePlaylist == false))
                playTrack(0);

            expandPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, with maxAge in milliseconds as the extra's
     * name says. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an
     * expansion on PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.LOAD", null,
                Audio340054.this, Audio340054_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340054_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The playlist built here carries only identity, modes and owner; the intent passes the four
     * resource array ids for the manager to expand, and SAVE_AFTER_EXPANDING asks it to store the
     * result. The spinner shows until PLAYLIST_EXPANDED or an expanding error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio340054_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio340054/playlist_817945_548182_340054";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio340054_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340054_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340054_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340054_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340054_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340054_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M there is no runtime write-settings grant, so it reports true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service; each
     * failure shows a toast and returns. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null)
        {
            if (item.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (hasPhoneService() == false && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Records the text even when the label is missing, so it can be saved and shown later.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Selects the index in the playlist and reads the item through the adapter. When both an item
     * and the player exist, hands over the playlist and sends the play action with that index; if
     * the service is not yet bound it binds with the same intent, otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null)
        {
            // Start playback at this index
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

                startService(intent);
                // Cleared so the next updateSeekBar reads the title from the player again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    this.serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    /**
     * Pause replaces play only when the player is playing and holds this playlist; a player busy
     * with another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the task state at once, then on the UI thread removes the progress dialog and builds
     * the detail fields. A stream result adds its song title under the track title and lines for
     * online status, listeners, peak, maximum and bitrate; a null or empty result leaves just the
     * title. Artist, album and year are always cleared here.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    if (result != null && result != DownloadResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String title = result.getSongTitle();

                        if (title.length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // An online value of 0 shows the offline text; any other value shows
                        // online.
                        int id = (result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = getString(id) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        new Object[] {result.currentListeners, result.uniqueListeners}) + newLine +
                                getString(R.string.metadata_peak_listeners, new Object[] {result.peakListeners}) + newLine +
                                getString(R.string.metadata_max_listeners, new Object[] {result.maxListeners}) + newLine +
                                getString(R.string.metadata_bitrate, new Object[] {result.bitrate});
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedUrl. A null argument gives false.
     */
    private boolean hasNewUrl(String newHtml)
    {
        boolean hasNewUrl = false;

        if (newHtml != null)
        {
            hasNewUrl = !newHtml.equals(lastFailedUrl);
        }

        return hasNewUrl;
    }

    // Passes the new playlist to the audio service, keeping the currently playing track selected
    private void syncPlayingPlaylist(Playlist newPlaylist)
    {
        // Callers assign this.playlist to the new list first, so the matches test compares against
        // it. A player list with another identity is left untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null)
            {
                Playlist.prepare();

                if (!playingPlaylist.matches(playlist))
                {
                    if (!playingPlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = playingPlaylist.getCurrentIndex();

                    // Example: the player's list is at index 3 but its current item is not at
                    // index 3; the item is looked up in the new list, say at 5, and 5 becomes
                    // current. If neither the item nor its URI is found, -1 fails isValidIndex and
                    // the new list's selection stays as it was.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playingTrack = audioService.getCurrentItem();

                        if (playingTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(playingTrack);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                        } else
                            trackIndex = -1;
                    }

                    // Update the playing track index if it still exists in the new playlist
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The player's state is copied even when the lists already match, and the new list
                // is then handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Applies the mode to this list, shuffling it, and to the player's list; the player's list is
     * shuffled only when its order differs from this one, so a list shared by both is not shuffled
     * twice. Then updates the indicator, stores the mode and shows the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = shuffleMode;

            // Shuffle the now playing list if we aren't already playing the current list
            boolean shufflePlayingList = true;

            if (playlist != null)
                shufflePlayingList = !playingPlaylist.hasSameOrder(playlist);

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    shufflePlayingList)
                playingPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Applies the mode to the player and the playlist, updates the indicator and stores it; a null
     * or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted inactive; SHUFFLE tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    color = inactiveColor;
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
     * ALL_TRACKS the repeat icon, which ends up tinted active by the filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;

        ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    color = inactiveColor;
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = activeColor;
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = activeColor;
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    break;

                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses a single Toast, so rapid taps replace the message instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The listener tells OK from Cancel by its which argument; back or an outside touch reaches
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons
        DialogInterface.OnClickListener negListener = okListener;

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);

        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, negListener)
                .setOnCancelListener(cancelListener);

        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show it
        alertDialog.show();
    }

    /**
     * Enables and fills the seek bar only while the player holds this playlist. With a track, the
     * maximum is the duration, progress and the current-time label come from the position, the
     * total label from the duration, and a playing player schedules updater one second later. It
     * also installs the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int seconds = audioService.getDuration();
                    seekBar.setMax(seconds);

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    String value;

                    // Get the current playing position
                    seconds = audioService.getPosition();

                    // A position of -1 shows progress 0 and "0:00"; the duration below follows the
                    // same rule for the total label.
                    if (seconds != -1)
                    {
                        seekBar.setProgress(seconds);
                        value = TimeFormatter.format(seconds);
                    } else
                    {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }

                    setCurrentTime(value);

                    // Get the total duration
                    seconds = audioService.getDuration();
                    value = (seconds != -1 ? TimeFormatter.format(seconds) : "0:00");

                    setTotalTime(value);

                    // Schedule a repeating task to update the seek bar
                    if (audioService.isPlaying())
                        seekBar.postDelayed(updater, 1000L);
                } else
                    seekBar.setProgress(0);

                // A user drag seeks the player only while it holds this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Shows the spinner if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Reposts itself every 1000 ms while the player is playing; it stops once playing ends or once
     * onStop has cleared seekBar.
     */
    private Runnable updater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get current playing position
                    int seconds = audioService.getPosition();

                    if (seconds != -1)
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormatter.format(seconds));
                    } else
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime("0:00");
                    }

                    // Schedule an update if playing still
                    if (audioService.isPlaying())
                        seekBar.postDelayed(updater, 1000L);
                }
            }
        }
    };

    /**
     * Takes the service from the binder's reference and refreshes the seek bar. If the player
     * already holds a non-empty list with this identity, the activity adopts the player's object
     * so both share one instance; if its list is null or empty, it is given this one. Indicators
     * are refreshed from the stored modes last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // A service that is already paused on this playlist starts the time-label blink, as a
            // Paused broadcast would.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Update the current playlist with the loaded playlist
            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(playingPlaylist))
                    {
                        playlist = playingPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (expandPending)
                {
                    playTrack(0);
                    expandPending = false;
                }
            }

            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Queues loading of the cache records file and, if no sync is running, starts a pass; a
     * playlist that arrives later triggers another pass from PlaylistManagerReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340054_cache.dat");
            if (cacheSyncTask == null)
            {
                cacheSyncTask = new PlaylistCacheSyncTask();
                cacheSyncTask.activity = Audio340054.this;
                cacheSyncTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when the
     * player pauses on this list and stopped on every other state and in onStop, which leaves the
     * label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts on player broadcasts only while the player holds this playlist. State changes update
     * buttons, blink, seek bar and title; position and now-playing broadcasts set the seek bar and
     * title; an error replaces the title with its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts for the other player types
            if (isPlaylistPlaying() == false)
                return;

            // Play state changes
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so every STATE_CHANGED
                // broadcast must carry a valid STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                        int szSeekBar = 0;

                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(szSeekBar);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows 'No track'
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Initialise the seek bar for the new track
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change redraws the list so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                // Set seek bar
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else
                // Now playing text changed
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                // Example: empty text shows no_track. Non-empty text while the player is stopped
                // becomes empty, unless the title currently reads no_track, in which case the new
                // text is shown.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else
                // Track changed: nothing to update
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
            {
            } else
            // Error broadcast
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
                String errMsg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (errMsg != null)
                    setTrackTitle(errMsg);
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

            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, sync it into
     * the player, rebuild the list and restart the cache sync; NOT_LOADED starts an expansion; an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean startPlaying = false;

                // Record whether we were playing the current playlist before
                if (audioService != null)
                {
                    Playlist playingPlaylist = audioService.getPlaylist();

                    // Judged before this.playlist is replaced: true when the player has no list or
                    // one with the old list's identity.
                    startPlaying = (playingPlaylist == null ||
                            playingPlaylist.isSameAs(playlist));
                }

                // Preserve the shuffle/repeat settings
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadPlaylistMode();

                // Load the saved playlist from the playlist manager
                Playlist restoredPlaylist = Audio340054_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncPlayingPlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null)
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new PlaylistCacheSyncTask();
                        cacheSyncTask.activity = Audio340054.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Only the LOADED path saves the list back here; the EXPANDED path does not.
                    savePlaylist();

                    // audioService needs no null check here because startPlaying can only be true
                    // if audioService was non-null above.
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A player already paused on the new list starts the time-label blink, as a
                    // Paused broadcast would.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There was no file to load the playlist from as it still needs to be
                // expanded
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startPlaying = false;

                // Record whether we were playing the current playlist before
                if (audioService != null)
                {
                    Playlist playingPlaylist = audioService.getPlaylist();

                    startPlaying = (playingPlaylist == null ||
                            playingPlaylist.isSameAs(playlist));
                }

                // Preserve the shuffle/repeat settings
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadPlaylistMode();

                // Load the expanded playlist from the playlist manager
                Playlist expandedPlaylist = Audio340054_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncPlayingPlaylist(playlist);
                    refreshList();
                    if (cacheService != null)
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new PlaylistCacheSyncTask();
                        cacheSyncTask.activity = Audio340054.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
