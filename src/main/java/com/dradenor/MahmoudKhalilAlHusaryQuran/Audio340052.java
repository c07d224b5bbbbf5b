/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous and next
 * buttons, a seek bar with time labels, and shuffle and repeat indicators, all controlling a bound
 * AudioService through start intents. onStart binds the player and cache services and registers
 * three broadcast receivers, and onStop undoes each of these. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio340052_PlaylistManager,
 * whose broadcasts replace the playlist field, sync it into the player service and rerun a
 * background cache sync. Shuffle and repeat modes are stored by enum name in a shared preferences
 * file and read back through getShuffleMode and getRepeatMode. Row context menus route to ringtone
 * setting, which first passes write-settings and storage permission steps, and to sharing,
 * track-info dialogs, cache downloads and per-track playback commands.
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

public class Audio340052 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so every instance shares it; its only use is in shouldShowAds, which passes the key
     * "none".
     */
    private static AndromoActivity.AdPolicy settingsHelper = new AndromoActivity.AdPolicy();
    private static boolean firstRun = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and compared with the no_track string to decide whether a Stopped state or
     * an empty now-playing text clears the title.
     */
    private String statusText;
    /**
     * Saved and restored under the LastBad7Html key. volatile makes a write from one thread
     * visible to reads on another without extra locking.
     */
    volatile String lastFailedUrl;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) should be shown. Its OK and cancel handlers clear
     * it, onPrepareDialog fills the view only when it is set, and it survives recreation through
     * the saved bundle.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate resolves it through ThemeColors.getThemeId; the share paths pass it
     * to getAppName when no track text is available.
     */
    int themeIndex = -1;
    private View trackInfoView;
    /**
     * Metadata task started for the progress dialog (id 3). It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info was requested from the context menu. onPrepareDialog for id 3 starts a task
     * for it, and it is saved as GettingTrackInfo so a recreated activity can resume the request.
     */
    AudioItem pendingItem;
    /**
     * These strings hold what the track-info dialog displays. showTrackInfo fills them,
     * onPrepareDialog hides each section whose string is null or empty, and onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after the view has been laid out.
     */
    int trackInfoScrollY;
    /**
     * When set, the first track starts once both playlist and service are ready;
     * onServiceConnected and refreshPlaylistView each consume and clear it, and onCreate resets it
     * to false.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 means no request is pending. Otherwise it holds the context-menu group code (1 ringtone,
     * 2 notification, 3 alarm) while permission dialogs are shown, and the same code doubles as
     * the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row the pending ringtone request applies to, or -1; every path that ends or
     * abandons the request resets both fields together.
     */
    private int pendingTrackIndex = -1;
    private int bgColor;
    /**
     * List shown in the RecyclerView. It is null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, so most users check for null
     * first.
     */
    private Playlist playlist;
    private PlaylistLoader playlistOp;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks that bindService has
     * already been called, so onStart and playTrackAt do not bind twice; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Player service taken from the binder; null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service from its binder, cleared in onStop. Download and delete actions fall back to
     * start intents while it is null; cancel and reset-progress need it bound.
     */
    private AudioCacheService cacheService;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need expanding by the playlist manager. It selects the loading
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches read by the options menu and the context-menu handlers; each starts true.
     */
    private boolean shareMenuVisible = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it once, and
     * onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Views are looked up lazily on first use. onStop clears trackTitleView and seekBar; a null
     * trackTitleView also tells updateSeekBar to refresh the title text from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * At most one sync is tracked: starting a new one cancels the old, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast is reused so quick successive messages replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private boolean blinkPhase = false;
    /**
     * Used while playback is paused. Each run flips the current-time label between visible and
     * invisible, so repeated runs make the time blink. onPlaybackPaused starts it, and
     * resetTimeVisibility and onStop stop it and force the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // The label may not be looked up yet; until setCurrentTimeText finds it, runs
                    // do nothing and blinkPhase is not flipped.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
                        blinkPhase = !blinkPhase;
                    }
                }
            }
    );
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * their UI work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Once-per-second refresh of the seek bar and current-time label while the service reports
     * playing. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedule the next update
                    if (audioService.isPlaying()) {
                        // Reschedules itself; once isPlaying turns false the chain ends until
                        // updateSeekBar posts the runnable again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Default tints until applyThemeColors replaces them. primaryTint colours the controls and
     * active indicators, secondaryTint the inactive shuffle and repeat indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * On connection it refreshes the seek bar, resumes blinking if our list is paused, and
     * reconciles playlists: an empty service gets ours, and a matching one is adopted so the
     * activity, adapter and service share one instance. Any pending auto-play then starts track 0,
     * and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Restores the blinking time after a rebind while paused; onStop had stopped the
            // blinker.
            if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                onPlaybackPaused();
            }
            // playlist may still be null here when the playlist manager has not answered yet; its
            // broadcast handler does the sync later.
            if (playlist != null && audioService != null) {
                Playlist rep = audioService.getPlaylist();
                // Nothing loaded in the service yet, so it takes our list without starting
                // playback.
                if (rep == null || rep.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(rep)) {
                    playlist = rep;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    // recyclerView is assigned in onCreate, which runs before onStart issues the
                    // bind.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(rep);
                    }
                }

                // Cleared after use so a later reconnect does not restart the first track.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators reflect the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection it asks the cache service to load the cache data file and starts a
     * CacheSyncTask unless one is already tracked; the PLAYLIST_LOADED handler starts another
     * because the list may arrive after this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340052_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340052.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Both the bound flag and playlistOp are dropped; cacheService keeps its reference
            // until onStop clears it.
            cacheBound = false;
            playlistOp = null;
        }
    };

    /**
     * Builds share text for a track as "title (album, artist, year)", keeping only non-empty parts
     * and appending the uri for remote tracks. For example title "A", album "B", no artist, year
     * "2001" gives "A (B, 2001)". Without a title, the uri alone is used. A null track or one with
     * neither title nor uri yields "", otherwise the text is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String album = track.album;
                String artist = track.artist;
                String detail = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasDetail) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasDetail) {
                            desc += ", " + detail;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasDetail) {
                            desc += ", " + detail;
                        }
                    } else if (hasDetail) {
                        desc += detail;
                    }
                    desc += ")";
                }

                // The uri is appended only in the titled branch; the untitled branch already uses
                // the uri as the whole text.
                if (track.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += track.uri;
                }
            } else {
                // Without a title, the uri alone becomes the description, and it is not checked
                // for being remote.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    desc = track.uri;
                }
            }
        }

        // An empty description returns "", which lets callers substitute the app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.LOAD",
                null, this, Audio340052_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340052_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with a result for audioItem; it clears the task fields at once and posts the dialog
     * work to the main-thread handler. The posted code closes the progress dialog, fills the
     * trackInfo fields and shows dialog 2, which onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Progress dialog 3 is removed, not just dismissed, so the next
                            // request builds it afresh.
                            removeDialog(3);

                            String status = "";
                            // Lines of the status block are joined with the platform line
                            // separator.
                            String sep = System.getProperty("line.separator");

                            // DownloadResult.empty() stands for "no metadata". The listener, peak,
                            // max and bitrate lines appear only for a real result.
                            if (result != null && result != DownloadResult.empty()) {
                                // A non-empty song title is put below the item title after a blank
                                // line, for example "Radio" and "Song" give "Radio", an empty
                                // line, then "Song".
                                trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + sep + sep + result.getSongTitle() : audioItem.title;
                                // online != 0 picks the online status string; the listener, peak,
                                // max and bitrate lines follow, each on its own line.
                                status += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                status += sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                                status += sep + getString(R.string.metadata_peak_listeners, result.peakListeners);
                                status += sep + getString(R.string.metadata_max_listeners, result.maxListeners);
                                status += sep + getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Artist, album and year are always emptied here, so those dialog
                            // sections stay hidden; only title, status and description can show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = status;
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);

                            differsFromLastUrl(audioItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the secondary tint; SHUFFLE keeps the
     * current icon and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int tint;
            switch (newMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;

                // No icon change here; the primary tint alone marks shuffle as on.
                case SHUFFLE:
                    tint = primaryTint;
                    break;

                // Returns early because the tint is already applied in this branch.
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, stores it
     * under PLAYLIST_MODE and shows msg if non-empty. Choosing SHUFFLE reshuffles the local list
     * each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service copy gets the same mode; it is shuffled only if there is no local list or
        // its order differs from the local one, so when both fields name one object, or already
        // share the new order, they are not shuffled twice.
        Playlist rep = audioService != null ? audioService.getPlaylist() : null;
        if (rep != null) {
            rep.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !rep.hasSameOrder(playlist)) {
                    rep.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Stored by enum name so getShuffleMode can rebuild it with valueOf.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                editor.commit();
            }
        }

        // Menu callers pass null and stay silent; the indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary tint, ALL_TRACKS the repeat icon in the
     * primary tint, and OFF or any other value the repeat icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (newMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the name under REPEAT_MODE, which getRepeatMode reads back with valueOf. A non-empty
     * msg is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Same preferences file as the shuffle mode, so both settings are shared by every screen
        // that opens this file name.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null value that differs from lastFailedUrl. A live item whose uri
     * equals lastFailedUrl skips the stream query in onPrepareDialog.
     */
    private boolean differsFromLastUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Runs once write-settings access is granted. Without storage permission it asks for it, first
     * through a rationale dialog when the platform recommends one, using the group code as request
     * code so onRequestPermissionsResult can finish the job. With permission it maps code 1, 2 or
     * 3 to the RingtoneManager type, calls setRingtone and clears the pending fields.
     */
    private void handleStoragePermission(int streamType, int trackIndex) {
        pendingRingtoneType = streamType;
        pendingTrackIndex = trackIndex;
        // The pending fields are set before this check so both the dialog callbacks and
        // onRequestPermissionsResult can read them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType becomes the request code, which
                                        // onRequestPermissionsResult matches against 1, 2 and 3.
                                        ActivityCompat.requestPermissions(Audio340052.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button abandons the request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            // No rationale is needed, so the system dialog is requested directly with the same
            // code scheme.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
        } else {
            // Group codes run 1, 2, 3 while RingtoneManager uses TYPE_RINGTONE 1,
            // TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so the code is translated here rather than
            // passed through.
            int ringtoneType;
            switch (pendingRingtoneType) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;

                default:
                    break;
            }

            // Cleared whether or not a known code was found, so a stale request cannot run later.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to allow system setting changes. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * through handleStoragePermission; cancel clears the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                                // per-app setting screen.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                // 50 is the request code onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Computes primaryTint and secondaryTint and applies them to the player controls and labels. A
     * themeColor of -1 means derive the colour from the toolbar theme's text colour. secondaryTint
     * comes from the themed secondary text colour, or equals primaryTint when the toolbar_theme
     * attribute does not resolve.
     */
    private void applyThemeColors(int themeColor) {
        // If toolbar_theme does not resolve, primaryTint keeps its previous value.
        if (themeColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryTint = themeColor;
            }
        } else {
            primaryTint = themeColor;
        }

        // Fallback so secondaryTint is never stale when the theme lookup below fails.
        secondaryTint = primaryTint;

        // The theme attribute is resolved again, independent of the branch above, so an explicit
        // tint still gets a theme-derived secondary colour.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryTint);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
    }

    /**
     * Validates and forwards a ringtone request to SetRingtoneService. Checks run in order:
     * external storage mounted, playlist present, index valid, track not a live stream, and
     * cellular radio present for the phone-ringtone type. Each failure shows a toast naming the
     * type, and success starts the service with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so none of the three types can use
                    // it.
                    if (item.type.isLiveStream()) {
                        String errMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder goes with the item so the service can locate the track's
                        // file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Reached when the index is out of range or the playlist returns no item for
                    // it.
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String errMessage = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the Stopped
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Brings the seek bar in line with the service. It is disabled when no service is bound or the
     * service plays another list. Otherwise it sets max to the duration, progress and both time
     * labels to the current position, schedules progressUpdater while playing, installs the drag
     * listener and updates the play and pause buttons.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop clears the field and the layout may have changed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Returning here skips the listener and button updates, so the buttons keep their
            // previous visibility.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            // Without a loaded track only the progress is zeroed; the time labels are left as they
            // were.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed only after trackTitleView was cleared, which happens in
                // onStop and playTrackAt, so a title set by broadcasts is not overwritten on every
                // call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 stands for an unknown position and is shown as 0:00, as is an unknown
                // duration below.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Update progress every second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call, so only one is ever attached.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                            // Only user drags seek. Progress set by code arrives with fromUser
                            // false and is ignored here. The label follows the thumb even when the
                            // list is not active, although no seek is sent then.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    }
            );

            // audioService is known to be non-null here because of the early return above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Zeroes the bar and label after a stop without touching max or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Nothing is done while the label has not been looked up yet.
     */
    private void resetTimeVisibility() {
        // Stops blinker and forces the time label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking time; callers are the Paused broadcast, the paused reconnect and the
     * paused state after a playlist load.
     */
    private void onPlaybackPaused() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Lazy lookup like the other label setters; also used by progressUpdater once per second.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the pause button only when showPause is set and our list is the one loaded in the
     * service, otherwise the play button. For example showPause true while the service plays
     * another list still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean enablePause = showPause && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects index in the local list, hands the list to the service and starts the play action
     * with the index as TRACK_INDEX. It binds with the same intent when not yet bound, otherwise
     * refreshes the seek bar. With no adapter item or no service nothing is sent, although the
     * local index has already changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is only checked for existence; the service receives the index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the bound service instance, so the intent reaches
            // that service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar fetch the new now-playing
            // text.
            trackTitleView = null;

            // The same intent that started playback is used to bind, so connection follows through
            // playerConnection.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the track the service is on. If the
     * service list differs from the current one and is not equivalent to loaded, the service keeps
     * its own list. Otherwise the current position is carried into loaded, the playback state is
     * copied, and loaded replaces the service's list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist rep = audioService.getPlaylist();
            if (rep != null) {
                Playlist.prepare();
                // Index mapping is needed only when the service's list is not the current one;
                // when it matches, only the playback state is copied.
                if (!rep.matches(playlist)) {
                    // A different list is playing, so loaded is not pushed into the service.
                    if (!rep.isSameAs(loaded)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = rep.getCurrentIndex();
                    // The service list's index is trusted only if its item is what the service
                    // reports as current; otherwise loaded is searched for that item.
                    if (index == -1 || !AudioItem.areSame(rep.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Searched by item first, then by uri. For example a current item at
                            // index 4 of loaded that does not compare equal but has the same uri
                            // gives indexOf -1, then indexOfUri 4.
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                // A -1 from both searches leaves loaded's index unchanged through
                                // the check below.
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Guards against -1 and positions past the end of loaded.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the list shows the right playing or paused marker.
                loaded.playbackState = audioService.getState();
            }
            // Reached also when the service had no list at all, which simply installs loaded.
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True when the service is bound, a local list exists and the service's list is equivalent to
     * it; most controls and broadcasts act only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Takes RingtoneManager type values (1 ringtone, 2 notification, 4 alarm), not the menu group
     * codes; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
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
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A seed
     * playlist carrying the id, AUTOMATIC source, stored modes and owner class is handed over
     * through a static setter, then the EXPAND intent carries the resource ids, the JSON filename
     * and a request to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio340052_PlaylistManager.class);

        // Same id as the resource-built playlist in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340052/playlist_817945_548182_340052";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist seedPlaylist = expander.build();

        // The seed is set before startService so it is in place when the intent is sent.
        Audio340052_PlaylistManager.setLoadedPlaylist(seedPlaylist);
        // The four arrays are passed as resource ids, keeping the intent small.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340052_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340052_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340052_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340052_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340052_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Either shows the spinner now or, if the menu is not built yet, defers it through
        // refreshInProgress.
        this.startRefreshAnimation();
    }

    /**
     * Type and title strings for the base activity.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio340052_activity_title);
    }

    /**
     * Ads depend on the shared policy object queried with the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return settingsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A background colour of -1 leaves the controls' layout background untouched; tintColor goes
     * to applyThemeColors, where -1 means theme-derived.
     */
    @Override
    protected final void applyColors(int backgroundColor, int tintColor) {
        // The colour is stored in bgColor as well as applied.
        if (backgroundColor != -1) {
            this.bgColor = backgroundColor;
            LinearLayout mc = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(this.bgColor);
            }
        }

        // Tinting runs even when the background was left alone.
        applyThemeColors(tintColor);
    }

    /**
     * Reloads the banner into the content ad container after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row taps start playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventPrefix();
            this.getString(R.string.Audio340052_activity_title);
        }
    }

    /**
     * Shows the current playlist: it creates the adapter on first call and otherwise swaps the
     * list in, restores the scroll row saved by savePlaybackState, and consumes any pending
     * auto-play. Does nothing before onCreate assigns recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as the context and, through its interfaces, as the click and
            // context-menu listeners.
            recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio340052)
            );
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is per activity class, separate from the shared AudioActivity file used
        // for the modes.
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts track 0 only when the service is stopped, or paused on a different
        // list, so a paused session of this same list is not restarted.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // The flag is cleared below whether or not playback started.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored. The stored
     * value is written only by setPlaylistMode using name(), so valueOf receives a valid name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant.
            savedMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        if (savedMode == null) {
            savedMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (savedMode == null) {
            savedMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists, to the activity's own preferences. Only listIndex is read back, by
     * refreshPlaylistView.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list, so 0
            // is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Nothing is saved when layoutManager is null.
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor se = sp.edit();
                if (se != null) {
                    se.putInt("listIndex", index);
                    if (playlist != null) {
                        // playbackState is written by name.
                        se.putString("playerState", playlist.playbackState.name());
                        se.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    se.commit();
                }
            }
        }
    }

    /**
     * Fills a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected decodes. Invalid indexes get an empty menu, and a null item still gets
     * the ringtone, notification, alarm and share entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and a phone radio; notification and
            // alarm only need their switches.
            boolean showRingtone = false;
            if (ringtoneEnabled) {
                if (hasCellularRadio()) {
                    showRingtone = true;
                }
            }
            if (showRingtone) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then sends the SAVE
     * intent with the JSON filename; completion arrives as a PLAYLIST_SAVED broadcast, which is
     * ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.SAVE",
                null,
                this,
                Audio340052_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340052_playlist.json");
        // Set before startService so the manager has the list when the intent is sent.
        Audio340052_PlaylistManager.setLoadedPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Before API 23 (M) apps cannot be denied write-settings access at run time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes a radio unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellular = true;
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasCellular = false;
                    break;
            }
        }

        return hasCellular;
    }

    /**
     * null and empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            // Created once with empty text; setText then replaces the text of the reused toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Swaps the refresh item's view for a progress layout when the item exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The animation is showing, so nothing remains deferred.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Handles the return from the write-settings screen (request 50). If access is now allowed and
     * a request is pending, it continues with the storage step; otherwise the request is dropped.
     * Other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set; a cleared request is not resumed.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Denied, so the ringtone request is abandoned.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls, wires every button to onClick, sets up the list, restores dialog,
     * title and refresh state, and obtains the playlist. Unless the manager is already busy, an
     * expandable playlist is requested from it, while a plain one is built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio340052_activity_title);

        // The stub carries the music_controls id; after inflation the inflated layout's own root
        // keeps that id, which applyColors finds.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six buttons go to onClick, which dispatches on the view id.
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

        // recyclerView must exist in the layout, because later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Each key here matches one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the uri that differsFromLastUrl compares against.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A pending info request counts as restoring track info, which forces the fresh
            // playlist load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            // Restores a deferred refresh animation so onCreateOptionsMenu can start it.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play is never requested on creation.
        pendingAutoPlay = false;

        // When the manager is already loading, for example after a configuration change, no second
        // request is sent.
        if (!Audio340052_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340052_track_types,
                    R.array.Audio340052_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 is the number of milliseconds in one day and is sent normally; 0 is
                // sent when track info is showing or being restored.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable, so the list is built here from the four resource arrays with the
                // stored modes, and no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340052/playlist_817945_548182_340052";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio340052_track_files,
                        R.array.Audio340052_track_titles,
                        R.array.Audio340052_track_descriptions,
                        R.array.Audio340052_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy still needs the flags; after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio340052_track_types,
                        R.array.Audio340052_track_files);
            }
            // Restarts the spinner if an expansion is already in progress.
            if (Audio340052_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for theme-derived tints.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track-info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress
     * dialog whose cancel stops the metadata task. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated once per dialog instance; onPrepareDialog fills it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            // onPrepareDialog starts the matching metadata task each time this dialog is shown.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling only acts while a task is tracked; removeDialog discards the
                        // dialog so it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 means ringtone; granted permission goes straight to
                    // setRingtone with the pending row.
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The request ends here whether the user allowed or denied it, including for other codes
        // passed to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only for expandable playlists, starting any deferred spinner. super.createOptionsMenu
     * from the base class makes the final return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuVisible starts true.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because startRefreshAnimation needs the item to swap
        // its view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class helper with the inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the metadata task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist. Shuffle items change the
     * mode but leave consumed false, so the base class also receives them. Share builds text from
     * the service, the playlist or the app name. Refresh saves the scroll and expands the
     * playlist, and stop sends the service's stop action. Unconsumed items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            // consumed stays false, so super.onOptionsItemSelected also runs for this item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            // Text preference: the service's now-playing text plus the remote uri, then the
            // playlist's current item through describeTrack, then the app name.
            case R.id.share: {
                String body = "";
                // The no_track placeholder is not shared as a title, but a remote uri is still
                // appended.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem cur = audioService.getCurrentItem();
                    if (cur != null) {
                        if (cur.isRemote()) {
                            String uri = cur.uri;
                            if (body.length() > 0) {
                                body += " ";
                            }
                            body += uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only when the service has no track and the list has a selected row.
                    AudioItem cur = playlist.getCurrentItem();
                    body = describeTrack(cur);
                }
                // Fallback names the app in the listening_to string.
                if (body.length() == 0) {
                    body = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                this.startActivity(intent);
                consumed = true;
                break;
            }

            // Saves the scroll position first, since the expanded list replaces the adapter's
            // data.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getString(R.string.Audio340052_activity_title);

                consumed = true;
                break;

            // consumed is set even without a service, so the item never reaches super.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
        }

        // Items not consumed here fall back to the base class.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Persists scroll and state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs on each show. Id 2 copies the trackInfo fields into the view,
     * hiding any section whose text is empty. Id 3 starts the metadata task that fits pendingItem:
     * a stream query for live items, an asset or file reader otherwise, and error or empty-result
     * paths when that cannot start.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The stored view may belong to a dialog created before recreation; without it
                // nothing is filled.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                this.getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, shoutcast and description sections follow one pattern:
                    // heading, divider line and text are all shown with the text, or all hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after layout; scrolling before
                                // measuring would have no content height to move into.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Each branch that starts a task stores it in infoTask so the progress dialog's cancel
            // can stop it.
            case 3:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live uri equal to lastFailedUrl is not queried; showTrackInfo receives
                        // DownloadResult.empty(), which hides the listener lines.
                        if (differsFromLastUrl(pendingItem.uri)) {
                            final AudioItem audioItem = pendingItem;
                            pendingItem = audioItem;
                            StreamInfoTask.DownloadListener callback = new Audio340052DownloadListener(this, audioItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            // showTrackInfo posts its work, so this dialog is replaced by dialog 2
                            // right after.
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    } else {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;
                        TrackInfoListener callbacks = new Audio340052TrackInfoListener(this, audioItem);

                        // Assets are opened through the AssetManager, so they need a file
                        // descriptor; other tracks are read from their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            infoTask = task;

                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins folder and uri, for example folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                                // the uri alone.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri
                                        : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // openFd failed, so the task is dropped and a runnable is posted
                                // on the handler with the item instead.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio340052ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset tracks are handed to FileInfoTask by uri.
                            FileInfoTask task = new FileInfoTask(callbacks);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item an error runnable is posted, for example when the
                    // dialog is shown again without a new request.
                    if (handler != null) {
                        handler.post(new Audio340052TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubmenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off so an unlisted mode still checks an entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatSubmenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts on a context-menu choice, where the item id is the row index and the group id the
     * action. Ringtone types pass through write-settings then storage permission. Others share,
     * show info, download, cancel or delete cached files, play, pause, stop or reset progress.
     * Every handled group returns true even when its checks do nothing; unknown groups and id -1
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the row index when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem track;
            // The group id selects the action.
            int id = item.getGroupId();
            switch (id) {
                // Write-settings access comes first; handleStoragePermission then covers storage
                // access and the actual request.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // describeTrack supplies the text, falling back to the app name.
                case 4: // share
                    Intent intent = null;
                    if (shareEnabled) {
                        int messageId;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String body = describeTrack(track);
                                if (body.length() == 0) {
                                    body = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Setting pendingItem before showDialog lets onPrepareDialog for id 3 start the
                // right task.
                case 6: // trackInfo
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Downloads without auto-play; live streams and items that are not downloadable
                // are skipped.
                case 12: // force download
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the uri and the auto-play flag.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Same as the force download, with the auto-play flag set.
                case 11: // download and play
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventPrefix();
                            this.getString(R.string.Audio340052_activity_title);
                        }
                    }
                    break;

                // Needs the bound service; without it the choice is ignored.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Deletes through the bound service or, if unbound, a DELETE intent with the uri.
                case 19: // delete cached file
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", track.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Both codes start playback of the row.
                case 14:
                case 15: // play
                    this.playTrackAt(position);
                    getEventPrefix();
                    this.getString(R.string.Audio340052_activity_title);
                    break;

                // Pauses only when the row is the current track of the list loaded in the service;
                // other rows are ignored.
                case 16: // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                            boolean sameTrack = sameList && playlist.isCurrentIndex(position);
                            // sameTrack already includes sameList, so this test equals sameTrack
                            // alone.
                            if (sameList && sameTrack) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                    }
                    break;

                // stop
                case 17: {
                    // Same rule as pause: only the current row of the active list is stopped.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                            boolean sameTrack = sameList && playlist.isCurrentIndex(position);
                            if (sameList && sameTrack) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                }

                // Resets the row's stored progress to 0. For the active current track it also
                // seeks to 0; other rows change only when the cache service is bound. The rows are
                // redrawn after any change.
                case 18: // reset progress
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                            boolean sameTrack = sameList && playlist.isCurrentIndex(position);
                            // The current track is rewound in the player as well as in the cache.
                            if (sameList && sameTrack) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else {
                                // Other rows have only a stored position to clear.
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }
                            // Redrawn only when something changed, so an unbound cache for another
                            // row causes no refresh.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Groups not handled above go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the control buttons by view id: play, pause and stop send service actions; previous
     * and next go to the service for the active list, else move the local selection; shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play needs a bound service; taps before connection do nothing.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // Playback always uses the list shown here, even if the service had another.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Plays the selected row, or 0 when no playlist exists.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    this.getString(R.string.Audio340052_activity_title);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // isCurrentPlaylistActive ensures audioService is non-null before its actions are
                // read.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Not active, so only the local selection moves and the rows are redrawn to
                    // show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                // Mirrors the previous button, advancing with reason MANUAL when the list is not
                // in the service.
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored value, not the
                // playlist field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When coming back from the stopped state with an expandable playlist, it resumes ads and
     * reruns whichever manager step matches the stored status: expansion if EXPANDED, a load with
     * a one-day maximum age if SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Plain playlists come from resources and need no refresh here.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus ps = Audio340052_PlaylistManager.getStatus(this);

            // Other statuses trigger nothing here.
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                // Same one-day age as a normal onCreate load.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance before a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back, so dialog content, the pending request, title and
     * refresh flags survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a request is pending; onCreate treats a missing key as none.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    /**
     * Refreshes the player type, binds the player service once and the cache service on every
     * start, registers the three receivers, and syncs the seek bar. Until the player service
     * connects, updateSeekBar only disables the bar; onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Skips binding when already bound or a bind from playTrackAt is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound on each start because onStop unbinds it every time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Player broadcasts are only acted on while our list is active; see AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone service results arrive here.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results of the playlist manager arrive here.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects on a first start.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the cache sync, unbinds both
     * services, stops blinking, unregisters the receivers, drops cached views and stops the
     * spinner. Every bind and registration made in onStart is reversed here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is still saving or expanding.
        if (playlistExpandable && !Audio340052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption allowed, so a sync stops before it touches a stopped
        // activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested also covers a bind that has not connected yet, since unbindService is
        // needed then too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // onStart binds the cache service on every start, so it is unbound here each time.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Receivers are cleared after unregistering so onStart registers fresh ones.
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

        // Cleared so the next start looks the views up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;

        // Any deferred spinner is dropped as well.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the current one, takes
     * the stored modes, is synced into the service, redisplayed and cache-synced.
     * PLAYLIST_NOT_LOADED triggers an expansion. Expansion results and ERROR_EXPANDING stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a load the list is also saved back, the seek bar refreshed and blinking
            // resumed if the service is paused on it.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one; true also when the service has no list.
                boolean useServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static getter; a null list leaves
                // everything unchanged.
                Playlist rep = Audio340052_PlaylistManager.getLoadedPlaylist();
                if (rep != null) {
                    playlist = rep;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the view refresh keeps the service's current track selected
                    // in the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340052.this;
                        cacheSyncTask.execute();
                    }
                    // Indicators are redrawn from the stored modes just applied to the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    // Installs the new list in a service that had none or had the previous list,
                    // even when syncServicePlaylist returned early.
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The service may now hold the new list, so the seek bar is re-enabled if
                    // active.
                    updateSeekBar();

                    // Resumes the blinking time when the service is paused on this list.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Paused) {
                            onPlaybackPaused();
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load, without the save, seek bar or blink steps.
                boolean useServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist rep = Audio340052_PlaylistManager.getLoadedPlaylist();
                if (rep != null) {
                    playlist = rep;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The expanded list has new items, so the cache sync is restarted against it.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340052.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As for a load, the service takes the list if it had none or the previous
                    // one.
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when no list was handed over.
                Audio340052.this.stopRefreshAnimation();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action for now
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name in the STATUS extra.
                String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Only an expansion error stops the spinner; load and save errors leave
                        // the screen as is.
                        case ERROR_EXPANDING:
                            Audio340052.this.stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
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

    /**
     * Follows player broadcasts, but only while this activity's list is the one in the service.
     * State changes update the seek bar, buttons, blinking and title and then redraw the rows;
     * position, now-playing text and error messages update their views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another list are ignored entirely, so this screen does not show
            // another list's progress.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // Every state change ends with a row redraw so playing markers follow the state.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name; valueOf throws for any other string,
                // including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeVisibility();
                        break;

                    // A stop rewinds the display and clears the title unless it already shows the
                    // no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeVisibility();
                        // Only a non-placeholder title is cleared; a null statusText is left
                        // alone.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Pause shows the play button and starts the blinking time; the position stays
                    // where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        onPlaybackPaused();
                        break;

                    // While preparing, the title takes the service's text and the pause button
                    // shows, so the user can stop the load; the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeVisibility();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate, before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; the label only changes with it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; non-empty text is cleared instead
                // when the service is stopped and the title is not the placeholder.
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keeps a stopped player's title blank after the Stopped handling cleared it.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Background reconciliation of cache entries with the playlist and playback state. For each
     * track with a cache entry it clears the saved flag when caching is off or the file is gone.
     * With the player bound it also queues auto-downloads, stops stale PLAYING or STREAMING
     * entries and records the current track's state. Returns true if anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio340052 activity;

        /**
         * Reads the activity's fields once at the start, so later field changes do not affect this
         * run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            // Nothing is checked without both a playlist and a cache service.
            if (playlist != null && cacheService != null) {
                // Both settings are read once per run.
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without the player only the saved flags are checked, in the second loop.
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // For a different list an empty item is used, so no track counts as current.
                    AudioItem curTrack = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each track, so a cancelled run stops between
                    // tracks and returns what it has so far.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return result;
                        }

                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        // sameTrack is only meaningful together with sameList.
                        boolean sameTrack = track.isSameAs(curTrack);

                        // Existing CacheItem
                        if (cacheService.hasItem(uri)) {
                            // Entry looked up once and reused for the saved and state checks.
                            CacheItem ci = cacheService.getItem(uri);

                            // If we don't need to save a file any more,
                            // or if it doesn't exist on the local file system,
                            // mark the item as not saved
                            if (ci.saved) {
                                // A saved entry stays saved only while caching is enabled and the
                                // file exists at the entry's path.
                                boolean stillNeedsSaving = false;
                                if (keepSaved) {
                                    if (cacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File fileObj = new File(cacheService.getItemPath(uri));
                                            if (fileObj.exists()) {
                                                stillNeedsSaving = true;
                                            }
                                        }
                                    }
                                }
                                if (!stillNeedsSaving) {
                                    cacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                            }

                            // State read from the entry fetched before the saved flag may have
                            // changed.
                            CacheItem.CacheState curState = ci.state;

                            // Queued entries are downloaded only when auto-download is on, and
                            // never for live streams or items that are not downloadable.
                            if (autoDownload && curState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    cacheService.downloadFile(track.uri, false, false);
                                }
                            } else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any track other than the
                                // service's current one is reset to STOPPED.
                                if (!sameList || !sameTrack) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's state is set whether or not it had an entry. Stopped
                        // playback leaves it unchanged.
                        if (sameList && sameTrack) {
                            if (audioService.isPlaying()) {
                                cacheService.setItemState(uri,
                                        audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Player not bound: only the saved flags can be reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return result;
                        }

                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        // Existing CacheItem
                        if (cacheService.hasItem(uri)) {
                            CacheItem ci = cacheService.getItem(uri);

                            // If we don't need to save a file any more,
                            // or if it doesn't exist on the local file system,
                            // mark the item as not saved
                            if (ci.saved) {
                                boolean stillNeedsSaving = false;
                                if (keepSaved) {
                                    if (cacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File fileObj = new File(cacheService.getItemPath(uri));
                                            if (fileObj.exists()) {
                                                stillNeedsSaving = true;
                                            }
                                        }
                                    }
                                }
                                if (!stillNeedsSaving) {
                                    cacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }

                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return result;
        }

        /**
         * Redraws the list only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean on every path, so the cast never sees
            // null.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
