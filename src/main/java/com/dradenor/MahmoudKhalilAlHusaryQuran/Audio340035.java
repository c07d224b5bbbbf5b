/*
 * Shows one fixed track list with play, pause, seek, shuffle and repeat controls, and plays it
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The list
 * is either built straight from resource arrays or loaded and expanded by
 * Audio340035_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * Each new list goes to the service through syncServicePlaylist, and AudioCacheSyncTask reconciles
 * it with the cache. Playback events return through AudioServiceReceiver, which acts only while
 * the service plays this activity's list. Both bindings and all three receivers are set up in
 * onStart and released in onStop. Shuffle and repeat modes persist in shared preferences, and
 * context-menu actions set a track as a ringtone, notification or alarm sound after permission
 * prompts, share it, or show its details in dialogs 2 and 3.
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
 * Serves as the click listener for every control button and as both listeners that
 * refreshPlaylistView passes to PlaylistAdapter, so row taps and row context menus come back here.
 */
public class Audio340035 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener
{
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded list. After
     * onServiceConnected adopts the service's list, it can be the very same object the service
     * plays from.
     */
    private Playlist playlist; // current playlist
    /**
     * True when the track resource arrays must be expanded by the playlist manager; then onStop
     * saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation that was asked for before the menu item existed, so that
     * onCreateOptionsMenu can start it once the item is found; saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * When set, track 0 starts once the service connects or the list view refreshes; both places
     * clear it after use.
     */
    private boolean pendingPlayback;
    private MenuItem refreshMenuItem;
    private PlaylistLoader cacheLoader;
    
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Blocks a second bindService call while a bind is still pending; serviceBound turns true only
     * in onServiceConnected, and onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept. A newly loaded list cancels the running task before starting
     * another, and onStop cancels it and drops it.
     */
    private AudioCacheSyncTask cacheTask;
    /**
     * A stream URL compared by isNewUrl: a live stream whose URL matches it shows empty info at
     * once instead of being fetched. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * The contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog's views, and onSaveInstanceState keeps them, so an open dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info dialog 3 is fetching. If it is still set when the activity is recreated,
     * onCreate asks for a fresh playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the UI thread, so work posted
     * from info listeners runs there.
     */
    private final Handler handler = new Handler();
    
    /**
     * -1 means not yet set. onCreate fills it from ThemeColors.getThemeId, and the share actions
     * pass it to ThemeColors.getAppName.
     */
    int defaultNameKey = -1;
    /**
     * These carry the request type (1 to 3) and the track position through the write-settings
     * screen and the storage permission prompt. -1 in both means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Comparisons
     * against no_track use it to decide when to blank the title, and it is saved across
     * recreation.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;
    /**
     * Tints for the control icons. Both start at the same fixed constant until applyThemeColors
     * resolves them from the toolbar theme or a given color.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    
    /**
     * One toast is reused, so rapid mode toggles replace its text instead of queueing new toasts.
     */
    private Toast toast = null;
    
    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected; shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    
    private static boolean defaultEnabled = true;
    
    /**
     * Background for the controls bar, set from the status color in applyColors.
     */
    private int controlsBackgroundColor;
    
    /**
     * A single policy object shared by every instance and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdPolicy gateHelper = new AndromoActivity.AdPolicy();
    
    
    /**
     * Connection to AudioService. onStart binds it once per start, playTrack binds it when no bind
     * exists yet, and onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service instance, so get() yields the object
            // whose methods this activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            // The seek bar, times and buttons are drawn now that the service can be queried.
            updatePlaybackUi();
            
            // For a service that is paused on this list, stopBlinking starts the blink timer so
            // the paused time flashes again.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                stopBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // A service that already holds a non-empty list keeps it. If that list is the same
                // as this one, the activity adopts the service's object so both share one cursor
                // and order. Otherwise, when the service has no list or an empty one, this
                // activity's list is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // trackIndex 0 and autoplay off are set whenever a list is handed to the
                        // service, here and in playTrack, onClick and the context-menu handlers.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        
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
                
                // A start requested before the service was available happens now, from the first
                // track.
                if (pendingPlayback)
                {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // The icons show the modes stored in preferences, not the ones the service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    
    /**
     * Connection to AudioCacheService. onStart binds it on every start and onStop unbinds it every
     * time.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Queues loading of this list's cache data file, then starts a sync unless one is
            // already running.
            cacheService.queueLoad("Audio340035_cache.dat");
            // A task that a playlist broadcast has already started is left to run rather than
            // duplicated.
            if (cacheTask == null)
            {
                cacheTask = new AudioCacheSyncTask();
                cacheTask.activity = Audio340035.this;
                cacheTask.execute();
            }
        }


        @Override public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The loader is dropped together with the binding it depends on.
            cacheLoader = null;
        }
    };
    
    
    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the visibility of the current time view, so two ticks make one full
        // blink.
        @Override public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    
    /**
     * Reposts itself every 1000 ms while the service reports playing, so the seek bar moves once a
     * second; the chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService == null) return;
            
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                    
                // -1 means the service has no position; the label then shows 0:00.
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
                    seekBar.postDelayed(Audio340035.this.progressUpdater, 1000L);
            }
        }
    };
    
    
    /**
     * Reconciles the cache record of every item in the activity's list with the files on disk and
     * with what the service is playing, off the UI thread. activity must be set before execute.
     * The result is a Boolean telling whether any record changed, and onPostExecute uses it to
     * redraw the list.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        Audio340035 activity;
        
        
        @Override protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The activity's fields are read once, so a list that replaces the current one during
            // the run does not affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            
            if (playlist != null && cacheService != null)
            {
                // autoDeleteMissing is the cache-enabled setting. With caching on, a saved flag
                // survives only if its file exists; with caching off, every saved flag is cleared.
                boolean autoDeleteMissing = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (audioService != null)
                {
                    // When the service plays some other list, currentItem is the empty item, so no
                    // item here counts as current.
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    
                    // isCancelled is checked before each item, so cancel(true) from a newer
                    // broadcast or from onStop ends the loop early.
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                        
                            if (cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = cacheService.getItem(key);
                            
                                // Example: caching on and the file present leaves the record
                                // saved. Caching on with the file missing, or caching off, clears
                                // saved and marks the pass as changed.
                                if (cacheItem.saved && !(autoDeleteMissing && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists()))
                                {
                                    cacheService.setItemSaved(key, false);
                                    changed = true;
                                }
                            
                                CacheItem.CacheState state = cacheItem.state;
                            
                                // A queued item starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.downloadFile(item.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked as playing or streaming is set to
                                    // stopped unless it is the item the service is on in this very
                                    // list.
                                    if (!playingCurrentList ||  !isCurrentItem)
                                    {
                                        cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        
                            // The current item's record then follows the live service state:
                            // streaming, playing or paused. A stopped service leaves the record
                            // unchanged.
                            if (playingCurrentList && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                            
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the saved flags are reconciled.
                    int size = playlist.size();
                    
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        
                        if (item != null)
                        {
                            String key = item.uri;
                        
                            if (cacheService.hasItem(key) && cacheService.getItem(key).saved &&
                                !(autoDeleteMissing && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists()))
                            {
                                cacheService.setItemSaved(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            
            return new Boolean(changed);
        }
        
        
        @Override protected final void onPostExecute(Object result)
        {
            Boolean success = (Boolean) result;
            
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && success && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        
        @Override protected final void onCancelled()
        {
        }
    }
    
    
    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Every broadcast is dropped unless the service is playing this activity's list, so
            // playback started from another screen leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // valueOf throws for any name the PlaybackState enum doesn't declare.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                // Preparing and Playing show the pause button, while Stopped and Paused show play.
                // Preparing, Stopped and Playing call startBlinking, which stops the blink timer
                // and keeps the time visible; Paused calls stopBlinking, which starts the timer.
                switch (state)
                {
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    startBlinking();

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    
                    // On stop, any title other than no_track is blanked, so the name of a finished
                    // track is not left on screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    
                    break;
                
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;
                
                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    break;
                    
                default:
                    break;
                }
                
                // The whole list is redrawn after every state change so the adapter can show the
                // new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position in the broadcast is written straight to the seek bar; 0 is used
                    // when the extra is absent.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. While the service is stopped and a real title is on
                // screen, the new text is blanked instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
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
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                
                // Error text without a message leaves the title as it was.
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    
    /**
     * Handles the playlist manager's load, expand, save and error broadcasts; onStart registers it
     * and onStop unregisters it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when a service exists and holds
                // either no list or a list that isSameAs the old one.
                boolean sameList = audioService != null &&
                                   !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) ? true : false;

                // The loaded list takes the modes currently stored in preferences rather than any
                // modes it carries.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio340035_PlaylistManager.getCurrentPlaylist();
               
                // A broadcast that finds no list in the manager changes nothing.
                if (loadedPlaylist == null) return;
                
                playlist = loadedPlaylist;
                playlist.repeatMode = oldRepeatMode;
                playlist.shuffleMode = oldShuffleMode;
                syncServicePlaylist(playlist);

                refreshPlaylistView();
                // The list can arrive after the cache connection, so it is synced again here.
                if (cacheService != null)
                {
                    if (cacheTask != null)
                        cacheTask.cancel(true);
                    cacheTask = new AudioCacheSyncTask();
                    cacheTask.activity = Audio340035.this;
                    cacheTask.execute();
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // The merged list, now carrying the current modes, is saved straight back through
                // the manager.
                savePlaylist();
                
                // Only when sameList held is the service's list replaced here as well.
                if (sameList)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                }
                
                // After the list is swapped, the seek bar and buttons are redrawn, and a paused
                // service on this list gets its blink timer started again.
                updatePlaybackUi();
                
                if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    stopBlinking();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the track resources are expanded instead.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as for a loaded list, taken before the expanded list replaces the
                // current one.
                boolean sameList = audioService != null &&
                                   !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) ? true : false;

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio340035_PlaylistManager.getCurrentPlaylist();
               
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheService != null)
                    {
                        if (cacheTask != null)
                            cacheTask.cancel(true);
                        cacheTask = new AudioCacheSyncTask();
                        cacheTask.activity = Audio340035.this;
                        cacheTask.execute();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                
                // Stops the animation that expandPlaylist started, whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                
                if (statusStr != null)
                {
                    // valueOf throws for a status name that PlaylistStatus doesn't declare.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    
                    // Only an expansion error needs handling here, by stopping the refresh
                    // animation; load and save errors are ignored.
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                        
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
    
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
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
     * Starts the track at a list position. It moves the list's cursor, hands the list to the
     * service and sends the play action with TRACK_INDEX. It returns early when there is no
     * service or the adapter has no item at that position, and the cursor has already moved by
     * then. If the service isn't bound yet, the same intent is also used to bind it.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        
        if (item == null || audioService == null) return;
        
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
        startService(intent);
        
        // Clearing the cached title view makes updatePlaybackUi, which sets the title only when
        // this view is null, show the new track's title.
        trackTitleView = null;

        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }
    
    
    /**
     * Checks, in this order, that external storage is mounted, that a list exists, that the
     * position holds an item, that the item is not a live stream, and that a ringtone has phone
     * service. The first failed check shows a toast and stops.
     */
    private void setAsSound(int position, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // SetRingtoneService receives the item, the list's folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }
    
    
    private boolean isPlayingCurrentPlaylist()
    {
        // Most UI updates and all handling of service broadcasts depend on this test.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    private boolean isCachedFilePresent(String url)
    {
        // True only with the cache service bound, a non-empty URL, and an existing file at the
        // path the cache service gives for it.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
    }
    
    
    // hands the loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list, nothing is handed over.
        if (audioService == null || newPlaylist == null) return;
        
        Playlist servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            
            // When the service's list matches playlist, nothing is remapped. When it isn't even
            // the same list as the new one, the method returns and the service keeps its own list.
            // Otherwise the current track's index is found again in the new list.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;
                
                int index = servicePlaylist.getCurrentIndex();
                
                // The service list's own index is trusted only while it points at the service's
                // current item. Otherwise the item is looked up in the new list, first with
                // indexOf and then by URI. Example: index -1 and current item X found at position
                // 6 of the new list gives a cursor of 6.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                
                // An index that isn't valid in the new list, including -1, leaves that list's
                // cursor as it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            
            // Whenever the service had a list, the new list takes over the service's playback
            // state.
            newPlaylist.playbackState = audioService.getState();
        }
        
        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }
    
    
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0) return;
        
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }
    
    
    /**
     * Both buttons report to confirmListener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or a touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    
    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType)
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
    
    
    // requestType: 1 ringtone, 2 notification sound, 3 alarm sound
    private void checkRingtonePermission(int requestType, int position)
    {
        // The pair is stored before any prompt so that the permission callback can find the track.
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
        boolean allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        
        if (!allowed)
        {
            // After an earlier refusal, the reason is shown first and the permission is requested
            // only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                            
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request type also serves as the permission request code, so
                            // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
                            // notification and alarm.
                            ActivityCompat.requestPermissions(Audio340035.this, new String[]
                            {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRingtoneType);
                            break;
                            
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
        else
        {
            // With the permission already held, the sound is set at once and the pending pair
            // cleared. Example: context-menu group 2 arrives as type 2 and becomes
            // TYPE_NOTIFICATION.
            switch (requestType)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    
    private boolean hasPhoneService()
    {
        // With no TelephonyManager the device counts as having phone service; otherwise any phone
        // type except PHONE_TYPE_NONE does.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    
    /**
     * Asks Audio340035_PlaylistManager to expand the track resource arrays into a list and save it
     * to the JSON file. First, a list built from an expander given only the id, source, modes and
     * owner class is set as the manager's current list. The refresh animation started here is
     * stopped on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio340035_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340035/playlist_817945_548182_340035";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340035_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340035_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340035_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340035_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340035_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340035_playlist.json");
        // The manager is asked to save the list once it has been expanded.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }
    
    
    /**
     * The manager takes the list from its static current slot, so that slot is filled before the
     * save intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.SAVE",
                                   null, this, Audio340035_PlaylistManager.class);
        
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340035_playlist.json");
        Audio340035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    
    @Override public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    
    @Override protected final boolean shouldShowAds()
    {
        // Ads are allowed only when the shared policy permits this activity, checked with the
        // argument "none".
        return gateHelper.isAllowed(this, "none");
    }
    
    
    @Override protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }
    
    
    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Audio340035_activity_title);
    }
    
    
    /**
     * A statusColor of -1 leaves the controls bar as it is; a toolbarColor of -1 makes
     * applyThemeColors resolve its colors from the theme.
     */
    @Override protected final void applyColors(int statusColor, int toolbarColor)
    {
        if (statusColor != -1)
        {
            controlsBackgroundColor = statusColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) bar.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(toolbarColor);
    }


    /**
     * Resolves primaryColor and secondaryColor and tints every control in the music bar with them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // If the toolbar theme attribute doesn't resolve, primaryColor keeps its earlier
            // value.
            int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (ref != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ref));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;
        
        // secondaryColor falls back to primaryColor unless the toolbar theme supplies a secondary
        // text color.
        secondaryColor = primaryColor;
        
        int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (ref != 0)
        {
            Context style = ThemeUtils.getThemedContext(this, ref);
            secondaryColor = ThemeUtils.getSecondaryTextColor(style, primaryColor);
        }
        
        // The main controls and the time labels take primaryColor; the shuffle and repeat
        // indicators take secondaryColor until their update methods recolor them by mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        view = (ImageView) findViewById(R.id.pause);
        
        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        TextView txtView = (TextView) findViewById(R.id.track_title);
        
        if (txtView != null) txtView.setTextColor(primaryColor);

        txtView = (TextView) findViewById(R.id.time_current);

        if (txtView != null) txtView.setTextColor(primaryColor);

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);

        if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        txtView = (TextView) findViewById(R.id.time_total);

        if (txtView != null) txtView.setTextColor(primaryColor);
    }
    
    
    /**
     * This is true only for a non-null string that differs from lastFailedUrl. A null string gives
     * false.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }
    
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Refresh is kept only for lists the playlist manager expands. A refresh that was started
        // before the menu existed begins its animation once the item is found.
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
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
            menu.removeItem(R.id.share);
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshInProgress) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base activity's createOptionsMenu gives the final result.
        return super.createOptionsMenu(inflater, menu);
    }
    
    
    /**
     * The group id of each entry picks the action in onContextItemSelected, and its item id
     * carries the track position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs phone service. For an invalid position nothing is added, not even
     * a header.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        if (playlist == null) return;
        
        if (!playlist.isValidIndex(itemId)) return;
        
        AudioItem item = playlist.getItem(itemId);
        
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            
            // Info is offered only when the list returns an item at that position.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        
        if (notificationEnabled)
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        
        if (alarmEnabled)
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        
        if (shareEnabled)
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
    }
    
    
    @Override public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;
        
        playTrack(position);
        getEventName();
        getString(R.string.Audio340035_activity_title);
    }
    
    
    /**
     * Dispatches on the group id, with the item id as the track position. Cases that break fall to
     * the final return true, so the event counts as handled even when a feature is off or the item
     * is missing. Only item id -1 and unknown groups reach the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        
        if (itemId == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId())
        {
        case 1: // set ringtone
        {
            if (!ringtoneEnabled) break;
            
            // Write access to settings is checked first. Without it,
            // requestWriteSettingsPermission stores the request, and onActivityResult resumes it
            // before the storage check in checkRingtonePermission.
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(1, itemId);
            }
            else
                checkRingtonePermission(1, itemId);
            
            return true;
        }
        
        case 2: // set notification sound
        {
            if (!notificationEnabled) break;
            
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(2, itemId);
            }
            else
                checkRingtonePermission(2, itemId);
            
            return true;
        }
        
        case 3: // set alarm sound
        {
            if (!alarmEnabled) break;
            
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(3, itemId);
            }
            else
                checkRingtonePermission(3, itemId);
            
            return true;
        }
        
        case 4: // share
        {
            if (!shareEnabled) break;
            
            int messageId = 0;
            Intent shareIntent = null;
        
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                        
                if (trackItem != null)
                {
                    // An item with nothing to describe falls back to listening_to with the app
                    // name.
                    String text = getTrackDescription(trackItem);
                            
                    if (text.length() == 0)
                        text = getString(R.string.listening_to, ThemeColors.getAppName(this, defaultNameKey));
                            
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                else
                    messageId = R.string.error_could_not_get_selected_item;
            }
            else
                messageId = R.string.error_no_playlist;
        
            if (shareIntent != null)
            {
                startActivity(shareIntent);
                return true;
            }
            
            // Reached only when no share intent was built; messageId then names the missing list
            // or item.
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            break;
        }
        
        case 6: // info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    
                    // Showing dialog 3 runs onPrepareDialog, which starts fetching info for this
                    // item.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        
        // Download, then play. Live streams and items that can't be downloaded are skipped. A
        // bound cache service downloads the file directly; otherwise a DOWNLOAD intent with
        // AUTOPLAY true starts the service.
        case 11: // download, then play
        {
            AudioItem audioItem = null;
            
            if (playlist != null)
                audioItem = playlist.getItem(itemId);
            
            if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
            
            if (cacheService != null)
            {
                cacheService.downloadFile(audioItem.uri, false, true);
            }
            else
            {
                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                startService(intent);
            }
            
            getEventName();
            getString(R.string.Audio340035_activity_title);
            return true;
        }
        
        // Same as download-and-play, but with autoplay off, so the file is only stored for later.
        case 12: // download for later
        {
            AudioItem audioItem = null;
            
            if (playlist != null)
                audioItem = playlist.getItem(itemId);
            
            if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
            
            if (cacheService != null)
            {
                cacheService.downloadFile(audioItem.uri, false, false);
            }
            else
            {
                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                startService(intent);
            }
            
            return true;
        }
        
        // Cancelling needs the bound cache service; without it the case breaks to the final
        // return.
        case 13: // cancel download
        {
            AudioItem audioItem = null;
            
            if (playlist != null && cacheService != null)
                audioItem = playlist.getItem(itemId);
            
            if (audioItem == null) break;
            
            cacheService.cancelDownload(audioItem.uri);
            return true;
        }
        
        // Groups 14 and 15 both start the track, exactly as a row tap does.
        case 14: // play
        case 15:
        {
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio340035_activity_title);
            return true;
        }
        
        // Pause acts only when the service is on this list and the chosen track is that list's
        // current one.
        case 16: // pause
        {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                
                startService(intent);
                return true;
            }
            
            break;
        }
        
        // Stop is guarded in the same way as pause.
        case 17: // stop
        {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                
                startService(intent);
                return true;
            }
            
            break;
        }
        
        // On the service's current track, progress is reset by seeking to 0 and zeroing the cached
        // progress. For any other track, only the cached progress is zeroed. The list is redrawn
        // when either happened.
        case 18: // reset progress
        {
            boolean success = false;
            
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    
                    success = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    success = true;
                }
            
                if (success)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            
            break;
        }
        
        // Deletion goes through the bound cache service, or through a DELETE intent when it isn't
        // bound.
        case 19: // remove local file
        {
            AudioItem audioItem = null;
            
            if (playlist != null)
                audioItem = playlist.getItem(itemId);
            
            if (audioItem == null) break;
            
            if (cacheService != null)
            {
                cacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                startService(intent);
            }
            
            return true;
        }
        
        default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    
    /**
     * OK opens the system screen for this package's write-settings permission with request code
     * 50. Cancel, dismissal or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
    
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                        
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                    startActivityForResult(intent, 50);
                    break;
                }
                            
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Request 50 returns from the write-settings screen. The result code is not used; access
        // is checked again with canWriteSettings, and a still-pending request moves on to the
        // storage permission step.
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    
    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    
    private boolean canWriteSettings()
    {
        // Below API 23 (M), writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }
    
    
    /**
     * With the menu item present, the progress view is shown and the flag cleared at once. Without
     * it the flag stays set until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation()
    {
        refreshInProgress = true;
        
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }
    
    
    private void stopRefreshAnimation()
    {
        // Clearing the action view brings back the plain refresh icon; the flag is cleared too, so
        // a later menu build won't restart the animation.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        
        refreshInProgress = false;
    }
    
    
    /**
     * Asks the manager to load the saved JSON list with a maximum age in milliseconds. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.LOAD",
                                   null, this, Audio340035_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340035_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The shuffle mode lives in a preferences file shared by name, unlike the per-activity
        // preferences that hold listIndex.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        // The stored name defaults to SEQUENTIAL and is parsed with valueOf. The list and service
        // fallbacks below are reached only when getSharedPreferences returns null.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
            
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
            
        if (view == null) return;
            
        int color;
            
        // SEQUENTIAL sets the shuffle drawable in secondaryColor, and SHUFFLE keeps the current
        // drawable tinted primaryColor.
        switch (mode)
        {
        case SEQUENTIAL:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;

        case SHUFFLE:
            color = primaryColor;
            break;
                
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
        
        
    /**
     * Applies the mode to the activity's list, shuffling it when the mode is on, then to the
     * service's list, then to the icon and the stored preference, and finally shows the toast if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            // The service's list is shuffled only when there is no activity list or its order
            // differs from the activity's list, as hasSameOrder reports.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }
    
    
    /**
     * Works like getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
            
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
            
        if (view == null) return;
            
        int color;
            
        // OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both ending in primaryColor.
        switch (mode)
        {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;

        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;

        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
                    
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
            
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    
    /**
     * Repeat reaches the service through setRepeatMode, while setShuffleMode writes shuffle onto
     * the service's list object instead.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }
    
    
    private void refreshPlaylistView()
    {
        if (playlistView == null) return;
        
        // The adapter is created on the first call, with this activity as both listeners; later
        // calls only give the existing adapter the new list.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_audio340035));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        
        if (sharedPref != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 when none
            // was stored.
            int index = sharedPref.getInt("listIndex", 0);
            
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        
        // A pending start plays track 0 only when the service is stopped, or is paused on another
        // list.
        if (pendingPlayback && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
            
            pendingPlayback = false;
        }
    }
    
    
    /**
     * Called when an info fetch ends. The task and pending item are cleared at once; then, on the
     * handler's thread, progress dialog 3 is swapped for info dialog 2, filled from the item and
     * the stream result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler == null) return;
        
        handler.post(new Runnable()
        {
            @Override public final void run()
            {
                removeDialog(3);
                
                String statusStr;
                
                // With a real result, the title gains the stream's song title: title A with song
                // title B gives A, two line separators, then B; an empty song title leaves A
                // alone. The status block lists the online state, listeners, peak, maximum and
                // bitrate, one per line.
                if (result != null && result != DownloadResult.empty())
                {
                    String separator = System.getProperty("line.separator");
                    
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                    statusStr = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    statusStr = "";
                }
                
                trackInfoShoutcast = statusStr;
                // Artist, album and year are emptied here, so onPrepareDialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                    
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            }
        });
    }
    
    
    /**
     * Example: title "A", artist "B", year "C" gives "A (B, C)". With no title the URL alone is
     * used. A non-empty result is wrapped in the listening_to string; with nothing to describe,
     * the result is "".
     */
    private String getTrackDescription(AudioItem item)
    {
        String description = "";
        
        if (item != null)
        {
            String title = item.title;
            
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";
                    
                    if (hasArtist)
                    {
                        description += artist;
                        
                        if (hasAlbum)
                            description += ", " + album;
                        
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                        description += year;
                    
                    description += ")";
                }
                else
                    description = title;
                
                if (item.isRemote())
                {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }
        
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }


    private static String getEventName()
    {
        String className = "Audio";

        // Always yields audio_event.
        return className.toLowerCase() + "_event";
    }
    
    
    @Override protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while
        // info loads.
        switch (id)
        {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);

            // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
            // its text fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo stops onPrepareDialog from refilling the
                            // dialog and stops it from being saved as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }

        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also cancels the fetch and clears the pending
                    // item; removeDialog drops this instance, so the next showDialog(3) builds a
                    // new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }
        }
    
        return super.onCreateDialog(id);
    }
    
    
    /**
     * Runs every time a managed dialog is shown, so values set before showDialog reach the views
     * here.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case 2:
        {
            // Each optional field below shows its heading, divider and text only when it is
            // non-empty, and hides all three otherwise.
            if (!showingTrackInfo || trackInfoView == null) break;
            
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            
            if (view != null)
            {
                // An empty title shows the track_has_no_title text instead.
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
        
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
        
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
        
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
        
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height; it restores the offset saved before recreation.
                        scrollView.post(new Runnable()
                        {
                            @Override public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
                
            break;
        }
        
        // A live stream's info is fetched unless its URL equals lastFailedUrl, in which case empty
        // info is shown at once. Assets are opened through the asset manager, with the path
        // prefixed by the playlist folder when there is one. Any other item is read by
        // FileInfoTask from its URL.
        case 3: // progress dialog while track info is fetched
            if (pendingTrackInfoItem != null)
            {
                final AudioItem item = pendingTrackInfoItem;
                
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener listener = new Audio340035DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        
                        // The task is kept so that the progress dialog's cancel listener can stop
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                        showTrackInfo(item, DownloadResult.empty());
                    
                    break;
                }
                
                pendingTrackInfoItem = item;
                TrackInfoListener listener = new Audio340035TrackInfoListener(this, item);
                
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    
                    trackInfoTask = task;
                    
                    try
                    {
                        String url = item.uri;
                        String absolutePath = playlist != null ? playlist.folder : null;
                        
                        // Example: folder audio and URI 001.mp3 open audio/001.mp3; with no folder
                        // the URI is opened as it is.
                        if (absolutePath != null && !"".equals(absolutePath))
                            url = absolutePath + "/" + url;
                        
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                    }
                    catch (IOException e)
                    {
                        // An asset that can't be opened still ends in the info dialog through the
                        // posted runnable, with the task and pending item cleared first.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        
                        if (handler != null)
                        {
                            handler.post(new Audio340035ShowTrackInfoRunnable(this, item));
                        }
                    }
                }
                else
                {
                    FileInfoTask task = new FileInfoTask(listener);
                    
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
            }
            else if (handler != null)
            {
                // With no pending item, an error runnable is posted instead of a fetch.
                handler.post(new Audio340035TrackInfoErrorRunnable(this));
            }
            break;
        }
    }
    
    
    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily, so calls made before the controls exist do nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    
    private void setTrackTitle(String text)
    {
        // statusText is stored even when no view is found, so saved state and later comparisons
        // still see it.
        statusText = text;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    
    private void resetProgress()
    {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        
        setCurrentTimeText("0:00");
    }
    
    
    /**
     * Stops the blink timer and leaves the time visible.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Starts the blink timer so the current time flashes; used while playback is paused.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }
    
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // The buttons show a playing state only while the service is on this list. Exactly one of
        // play and pause is visible afterwards.
        if (playing && !isPlayingCurrentPlaylist())
            playing = false;
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Finds the seek bar again on each call because onStop clears it. When the service isn't on
     * this list, the bar is disabled and nothing else is updated, the buttons included.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
            
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }
            
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack())
            {
                // The bar's maximum is the service's duration, so progress and position share one
                // scale.
                seekBar.setMax(audioService.getDuration());
                
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                
                String text;
                int position = audioService.getPosition();
                
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                
                setCurrentTimeText(text);
                
                int duration = audioService.getDuration();
                
                // A duration of -1 shows 0:00 as the total.
                if (duration != -1)
                    text = TimeFormatter.format(duration);
                else
                    text = "0:00";
                
                setTotalTimeText(text);
                
                // Starts the once-a-second updater while the service is playing.
                if (audioService.isPlaying()) 
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);
            
            // A drag by the user seeks only while the service is on this list, but the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override public final void onProgressChanged(SeekBar sBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                
                @Override public final void onStartTrackingTouch(SeekBar sBar) {}
                
                @Override public final void onStopTrackingTouch(SeekBar sBar) {}
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    
    @Override protected final String getActivityType()
    {
        return "Audio";
    }
    
    
    /**
     * Handles the music bar buttons. Play, pause and stop send service actions; prev and next send
     * service actions only while the service plays this list.
     */
    @Override public void onClick(View view)
    {
        if (view == null) return;
        
        switch (view.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                // Playback resumes from the list's current index, or from 0 when there is no list.
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                
                startService(intent);
                getEventName();
                getString(R.string.Audio340035_activity_title);
            }
            break;
            
        case R.id.pause:
            if (audioService != null)
            {
                Intent intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            break;
            
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            break;
            
        case R.id.prev:
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (playlist != null)
            {
                // With the service elsewhere, prev and next only move this list's cursor and
                // redraw the rows; nothing starts playing.
                playlist.previous();
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.next:
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
            
        case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getRepeatMode();
                
                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF.
                switch (mode)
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
        }
    }
    
    
    /**
     * When success is false, the item is also handed to the base class, and the method returns
     * false only if that fails too. Shuffle items apply their mode and still go to the base class;
     * repeat items go there only when there is no list.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = true;
        
        switch (item.getItemId())
        {
        case R.id.refresh:
            // The scroll position is stored before the list is expanded again.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio340035_activity_title);
            break;
            
        case R.id.goto_current_track:
            // This menu entry only ever shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            break;
            
        case R.id.shuffle_mode_off:
            success = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            success = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                success = false;
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                success = false;
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                success = false;
            break;
            
        case R.id.share:
        {
            String text = "";
        
            // With a track loaded in the service, the text is the now-playing title, unless it is
            // no_track, plus the URI of a remote item. Otherwise the list's current item is
            // described. Empty text falls back to the app name.
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }
                
                AudioItem trackItem = audioService.getCurrentItem();
                
                if (trackItem != null && trackItem.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    
                    text += trackItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                text = getTrackDescription(playlist.getCurrentItem());
            
            if (text.length() == 0)
                text = getString(R.string.listening_to, ThemeColors.getAppName(this, defaultNameKey));
            
            Intent intent = new Intent(Intent.ACTION_SEND);
        
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        }
        
        default:
            success = false;
            break;
        }
        
        if (!success)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        
        return true;
    }
    
    
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                
                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                    
                default:
                    itemId = R.id.repeat_mode_off;
                }
                    
                MenuItem modeItem = subMenu.findItem(itemId);
                
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from checkRingtonePermission, and the stored track is used
        // only if the first permission was granted. The pending pair is cleared in every case,
        // including codes passed on to the base class.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Audio340035_activity_title);
        
        // The controls stub is replaced by the music_controls layout; if inflating yields no view,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id their own layout gives them.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            
            if (controls == null)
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
        
        ImageButton button;
        
        button = (ImageButton) findViewById(R.id.prev);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.next);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setOnClickListener(this);
        
        // The recycler is required: its calls below aren't guarded against a missing view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (defaultNameKey == -1)
            defaultNameKey = ThemeColors.getThemeId(this);
        
        // Default maximum age of a saved list: 86,400,000 ms, or 24 hours. Restoring an open or
        // pending info dialog lowers it to 0.
        long playlistMaxAge = 86400000L;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            if (showingTrackInfo)
                playlistMaxAge = 0L;
            
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrackInfoItem != null)
                playlistMaxAge = 0L;
            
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
            
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingPlayback = false;
        
        // While the manager is idle, an expandable list is loaded through it; a plain list is
        // built from the resource arrays right here and shown at once.
        if (!Audio340035_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio340035_track_types,
                                          R.array.Audio340035_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(playlistMaxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340035/playlist_817945_548182_340035";
                expander = expander.fromResources(this, R.array.Audio340035_track_files,
                                                  R.array.Audio340035_track_titles,
                                                  R.array.Audio340035_track_descriptions,
                                                  R.array.Audio340035_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy, so its broadcast will bring the list. On a fresh start
            // only the refresh flags are worked out again, since recreation has already restored
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio340035_track_types,
                                          R.array.Audio340035_track_files);
            
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion already under way shows the refresh animation, or defers it until the
            // menu exists.
            if (Audio340035_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }
    
    
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back when the activity is recreated.
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog so that onPrepareDialog can restore it.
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
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override protected void onResume()
    {
        super.onResume();
    }
    
    
    /**
     * Stores the list's scroll position and playback state each time the activity leaves the
     * foreground.
     */
    @Override protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    
    @Override protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The audio service is bound only once per start; the flag prevents a second bind while
        // the first is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so each start registers each receiver once.
        if (audioReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioReceiver = new AudioServiceReceiver();
        
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioIntentFilter);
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
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
        
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        
        // Controls are drawn now, even before the service connects; with no service the seek bar
        // is disabled.
        updatePlaybackUi();
    }
    
    
    @Override protected void onStop()
    {
        super.onStop();
        
        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio340035_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // A sync still running is cancelled, since the cache binding is released below.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        unbindService(cacheConnection);
        cacheServiceBound = false;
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
        
        // The cached views are cleared so the next lookup finds the current layout.
        trackTitleView = null;
        seekBar = null;
        
        // Any refresh animation is stopped; a refresh still under way is not remembered either.
        stopRefreshAnimation();
    }
    
    
    /**
     * Only lists the manager handles are refreshed: an EXPANDED status starts a new expansion and
     * SAVED a load with a 24-hour maximum age, while any other status does nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        
        if (!playlistExpandable) return;
        
        AdManager.resume();
        PlaylistStatus status = Audio340035_PlaylistManager.readStatus(this);
        
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            requestPlaylistLoad(86400000L);
        }
    }
    
    
    @Override protected void onUserLeaveHint()
    {
        
    }
    
    
    @Override protected void onDestroy()
    {
        super.onDestroy();
        
        // A fetch still running is cancelled so it can't report to this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
    }
    
    
    /**
     * Writes to this activity's own preferences the first fully visible row as listIndex, with 0
     * when none is, and, when a list exists, its playback state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;
        
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        
        if (index == RecyclerView.NO_POSITION) index = 0;
        
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            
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
