/*
 * Drives an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView,
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, and mirrors
 * that service's state in the controls. Loading, saving and expanding the list happen in a
 * separate playlist manager service, whose results arrive as broadcasts at
 * PlaylistManagerReceiver. That receiver then syncs the list with the audio service and starts a
 * CacheSyncTask against the bound AudioCacheService. Context menu entries on each row start
 * ringtone setting (after a write-settings step and a storage permission step), sharing,
 * downloads, and a track-info dialog filled by background tasks. Services are bound and receivers
 * registered in onStart and released in onStop, so every service field can be null outside that
 * window.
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
 * The activity is its own click listener for the control buttons. It also receives row taps and
 * row context-menu requests from the PlaylistAdapter it creates in refreshList.
 */
public class Audio340061 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    /**
     * Theme identifier, where -1 means not yet resolved. onCreate fills it from ThemeColors before
     * it is used to look up the app name for share text.
     */
    int themeId = -1;

    /**
     * Shared by all instances of this screen; shouldShowAds asks it whether ads are allowed here.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    private static boolean defaultEnabled = true;

    /**
     * Set when audioConnection connects and cleared in onDestroy. Most methods test it for null
     * because commands can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, download and delete requests
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * bindRequested records that bindService was called for the audio service; serviceBound
     * records that the connection callback arrived. onStart and playTrack check both so the
     * service is bound once, and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * The list this screen displays. PlaylistManagerReceiver can replace it, and audioConnection
     * swaps in the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private PlaylistLoader loadingTask;
    /**
     * The running cache reconciliation task. It is cancelled and replaced whenever a new list
     * arrives, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Permission flow state, with -1 meaning nothing is pending. pendingTrackIndex holds the menu
     * group (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the track index, as
     * stored by requestStoragePermission and requestSettingsPermission. onActivityResult and
     * onRequestPermissionsResult consume them.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestType = -1;

    private int controlsColor;
    /**
     * Starting tint values, kept until applyThemeColors replaces them from the theme or the accent
     * color. primaryColor marks active controls and secondaryColor marks inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out. All start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean retainingConfig;
    /**
     * Mirrors the text last put into the title view. It survives recreation through the saved
     * state and is compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * playlistExpandable says whether the list comes from the manager service rather than straight
     * from resources. needRefresh keeps the refresh menu action. refreshStarting remembers a
     * spinner request made before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshStarting;

    private MenuItem refreshItem;

    /**
     * Views looked up lazily with findViewById. onStop clears trackTitleView and seekBar so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * When true, refreshList and audioConnection start track 0 and then reset the flag. onCreate
     * sets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * State of the track-info dialog (id 2). These values fill its rows in onPrepareDialog and are
     * saved and restored across recreation, together with the description scroll offset.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the track whose info is being fetched behind the progress dialog (id 3), and
     * currentTask is the background task doing it. lastFailedUrl is a stream address compared in
     * differsFromLast; it is volatile so a value written on another thread is seen here.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    volatile String lastFailedUrl;

    /**
     * Builds the event name "audio_event" from the lower-cased word Audio.
     */
    private static String logEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats a share line: the title, then a parenthesised part holding only the non-empty values
     * in album, artist, year order, then the uri for remote items. For example, title "Track",
     * artist "Band", no album and year "1990" give "Track (Band, 1990)". With no title the item's
     * uri is used instead; an empty result returns "" so callers can substitute the app name.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if(null != item)
        {
            text = item.title;
            if(null != text &&
                text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if(hasAlbum)
                    {
                        text += album;
                        if(hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        text += artist;
                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their uri appended after a space, or on its own when the text
                // so far is empty.
                if(item.isRemote())
                {
                    text += text.length() > 0 ? " " + item.uri : item.uri;
                }
            }
            else
            {
                text = item.uri;
                if(text == null ||
                   text.length() == 0)
                {
                    text = "";
                }
            }
        }
        // listening_to is a format string that wraps the built text; empty text returns "" instead
        // of a sentence with nothing in it.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected final String getActivityTitle()
    {
       return getString(R.string.Audio340061_activity_title);
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl. With lastFailedUrl "a", "b"
     * gives true, while "a" and null give false.
     */
    private boolean differsFromLast(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Receives a finished lookup, clears the task state, and posts the dialog work through
     * handler. The work is posted because the result may come from a background thread and dialogs
     * must be handled on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        currentTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);
                    String title = item.title;
                    // The stream-status rows are filled only for a real result; the shared empty
                    // result is recognised by reference comparison.
                    if(result != null &&
                        result != DownloadResult.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // A non-empty song title reported by the stream is placed under the
                            // item title, separated by a blank line.
                            title = item.title + newline + newline + result.getSongTitle();
                        }
                        trackTitle = title;
                        // The shoutcast row lists online or offline status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        title =
                            getString(result.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                            getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        title = "";
                    }
                    // Fields this lookup does not supply are reset so values from an earlier track
                    // do not show. The scroll offset restarts at the top.
                    trackShoutcast = title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 copies these fields into the dialog views each time
                    // it is shown.
                    showDialog(2);
                    differsFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Reads the saved mode from the shared preference file, defaulting to SEQUENTIAL when the key
     * is absent. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * name. The playlist, service and SEQUENTIAL fallbacks apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE tints the current icon
     * with the primary color. Any other value falls back to the secondary look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            int color;
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                   // SHUFFLE keeps whatever icon is already shown and changes only its tint.
                   color = primaryColor;
                   break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and the service's list, refreshes the indicator, and
     * stores the mode under PLAYLIST_MODE. It then shows the toast; a null or empty toastText, as
     * the options menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist serviceList = null;
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if(audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is shuffled only when hasSameOrder reports that its order differs
        // from the local list. When the two already agree, for example because they are one
        // instance shuffled just above, it is not shuffled a second time.
        if(serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    if(!serviceList.hasSameOrder(playlist))
                    {
                        serviceList.shuffle();
                    }
                }
                else
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null &&
            toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as the default. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color, and ALL_TRACKS shows the plain icon in the primary color. The tint set
     * after the switch replaces any tint set inside it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;
            switch(mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator and stores the mode
     * under REPEAT_MODE, then shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null &&
            toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adPolicy.isAllowed(this, "none");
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

    /**
     * Maps a RingtoneManager type to its label. TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
     * TYPE_ALARM is 4, so setRingtone's type argument can be passed straight in. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int requestType)
    {
        int resId = -1;
        switch(requestType)
        {
            case 1:
            {
                resId = R.string.ringtone;
                break;
            }
            case 2:
            {
                resId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + requestType);
            }
        }
        return getString(resId);
    }

    /**
     * One Toast is created and reused through setText, so a new message replaces the one on screen
     * instead of queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null &&
            message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. Dismissing
    * with back or an outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
       new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener).create()
           .show();
   }

    /**
     * Stores the pending request, then asks the user for permission to write system settings. OK
     * opens the system screen for this package with request code 50; any other answer, or a
     * cancel, clears the pending values so onActivityResult has nothing to continue.
     */
    private void requestSettingsPermission(final int ringtoneType, final int requestType)
    {
        pendingTrackIndex = ringtoneType;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The result returns to onActivityResult under code 50. There,
                        // canWriteSettings is checked and, if access was granted, the flow
                        // restarts with the saved values.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingTrackIndex = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingTrackIndex = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. If storage permission is already granted, it calls
     * setRingtone at once, mapping group 1, 2 and 3 to the ringtone, notification and alarm types.
     * Otherwise it requests the permission using the group number as the request code, so
     * onRequestPermissionsResult can tell which type was meant. A rationale dialog comes first
     * when the system says one is due.
     */
    private void requestStoragePermission(final int ringtoneType, final int requestType)
    {
        pendingTrackIndex = ringtoneType;
        pendingRequestType = requestType;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the saved group number, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio340061.this,
                                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                     pendingTrackIndex);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingTrackIndex = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingTrackIndex = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else
            {
                // Request permission. It's possible this can be
                // auto answered if device policy
                // sets the permission in a given state or the
                // user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            switch(ringtoneType)
            {
                case 1:
                {
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                   setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                   break;
                }
                default:
                {
                    break;
                }
            }
            // Pending values are cleared here only on the immediate path. On the asynchronous
            // paths they stay set until the permission result arrives.
            pendingTrackIndex = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Starts SetRingtoneService with the chosen item, the list's folder and the sound type. Before
     * that it checks that external storage is mounted, the index is valid, the item is not a live
     * stream and, for ringtones, that the device has telephony. Each failed check shows a long
     * toast instead.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            String msg = "";
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        // Live streams are refused, and the message names the requested sound type
                        // through getTypeLabel.
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // set on devices without it.
                        if(!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These setters look the view up lazily and do nothing when the layout lacks it.
     */
    private void setTotalText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setElapsedText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText before the view is touched, so it is kept for saving even
     * when the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the index of the first fully visible row in this activity's private preferences;
     * refreshList scrolls back to it. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, and 0 is stored in that case. When a list exists, its playback state
     * and current track are stored too.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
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
     * Asks the playlist manager service to load the saved JSON list, passing maxAge in
     * milliseconds. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.LOAD",
            null,
            this,
            Audio340061_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340061_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.SAVE",
            null,
            this,
            Audio340061_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340061_playlist.json");
        Audio340061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a list shell with this screen's id, source, modes and owner class, and hands it to
     * the manager. The manager is asked to fill it from the four track resource arrays and to save
     * it afterwards. The filled list arrives as PLAYLIST_EXPANDED, which hides the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio340061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340061/playlist_817945_548182_340061";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340061_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340061_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340061_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340061_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340061_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * True only when the bound service is playing from the same list this screen shows. Play-state
     * broadcasts, seek bar updates and prev/next routing all depend on it.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reports telephony when the phone type is not PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that level the permission is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in refreshStarting, and
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshStarting = false;
        }
        else
        {
            refreshStarting = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshStarting = false;
    }

    /**
     * On first use it creates the adapter with this activity as context and as both listeners;
     * later it hands the new list to the existing adapter. It then restores the saved scroll
     * position. If an autoplay is pending and the service is bound, track 0 starts when the
     * service is stopped, or when it is paused on a different list.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio340061));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(pendingAutoPlay && playlist != null && audioService != null)
        {
            boolean streamSame = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped())
            {
                playTrack(0);
            }
            else if(audioService.isPaused() && !streamSame)
            {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it. If the
     * service's list no longer matches this screen's old list but describes the same list as
     * trackList, the service's current item is looked up in trackList and made current there. If
     * it describes a different list, the method returns without touching the service. Otherwise
     * the service's playback state is copied onto the list.
     */
    private void syncPlaylist(Playlist trackList)
    {
        if(audioService != null && trackList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(trackList))
                    {
                        return;
                    }
                    // Find the track the service is playing in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the item is searched for in
                    // trackList, first as an item and then by its uri.
                    if(index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playItem = audioService.getCurrentItem();
                        if(playItem != null)
                        {
                            index = trackList.indexOf(playItem);
                            if(index == -1)
                            {
                                index = trackList.indexOfUri(playItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(trackList.isValidIndex(index))
                    {
                        trackList.setCurrentIndex(index);
                    }
                }
                trackList.playbackState = audioService.getState();
            }
            // trackIndex is reset to 0 whenever a list is handed to the service, as in playTrack
            // and onClick.
            audioService.setPlaylist(trackList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * With -1, the primary color becomes the toolbar theme's text color; otherwise the given color
     * is used. The secondary color is derived from the toolbar theme and the primary color, or
     * equals the primary color when that theme attribute is missing. Transport buttons, times and
     * the title use the primary color; the shuffle and repeat indicators use the secondary color.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(color != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int darkColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(darkColor != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, darkColor), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

   /**
    * Enables the seek bar only while this screen's list is the one playing. It sets the bar's
    * range to the track duration, shows position and total times ("0:00" when -1 is reported) and,
    * while playing, schedules progressUpdater one second later. It also installs the listener that
    * seeks on user drags.
    */
   private void updateSeekBar()
   {
       seekBar = (SeekBar)findViewById(R.id.seekbar);
       if(seekBar != null)
       {
           // When this list is not the active one, the bar is disabled so a drag cannot seek
           // another screen's playback.
           if(audioService != null && isPlaybackActive())
           {
               seekBar.setEnabled(true);
               if(audioService.hasTrack())
               {
                   seekBar.setMax(audioService.getDuration());
                   // trackTitleView is null after playTrack or a restart, which makes this call
                   // fetch the now-playing text and look the view up again.
                   if(trackTitleView == null)
                   {
                       setTrackTitle(audioService.getNowPlayingText());
                   }

                   int position = audioService.getPosition();
                   String posTime = "0:00";
                   if(position != -1)
                   {
                       seekBar.setProgress(position);
                       posTime = TimeFormatter.format(position);
                   }
                   else
                   {
                       seekBar.setProgress(0);
                   }

                   setElapsedText(posTime);

                   int total = audioService.getDuration();
                   String totalTime = "0:00";
                   if(total != -1)
                   {
                       totalTime = TimeFormatter.format(total);
                   }
                   setTotalText(totalTime);
                   if(audioService.isPlaying())
                   {
                       seekBar.postDelayed(progressUpdater, 1000);
                   }
               }
               else
               {
                   seekBar.setProgress(0);
               }
               SeekBar.OnSeekBarChangeListener seekChange =
                   new SeekBar.OnSeekBarChangeListener()
                   {
                       @Override
                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                       {
                           // Only user drags seek, so progress set by the updater does not feed
                           // back into the service.
                           if(fromUser)
                           {
                               if(audioService != null)
                               {
                                   if(isPlaybackActive())
                                   {
                                       // If this list stopped being the active one after the
                                       // listener was installed, a drag only moves the displayed
                                       // time.
                                       audioService.seekTo(progress);
                                   }
                                   setElapsedText(TimeFormatter.format(progress));
                               }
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
                   };

               seekBar.setOnSeekBarChangeListener(seekChange);
               updatePlayButtons(audioService.isPlaying());
           }
           else
           {
               seekBar.setEnabled(false);
           }
       }
   }

    /**
     * Marks the index as current, sends the service a play intent carrying TRACK_INDEX, and binds
     * the service if it is not bound yet. The item is read from the adapter, and nothing is sent
     * when it is null or the service is not connected. Clearing trackTitleView makes the next
     * updateSeekBar refresh the title.
     */
    private void playTrack(int index)
    {
        if(null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(null != adapter)
        {
            item = (AudioItem)adapter.getItem(index);
        }

        if(null != item && audioService != null)
        {
            // The service receives this screen's list before the play intent, so TRACK_INDEX
            // refers to a position in this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When already bound, the controls refresh now; otherwise audioConnection calls
            // updateSeekBar once the connection arrives.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * cancel(true) makes the task's isCancelled checks end its loop early, and a cancelled
     * AsyncTask skips onPostExecute.
     */
    private void stopCacheSyncTask()
    {
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    }

    /**
     * The pause button shows only when playing is true and this screen's list is the active one.
     * The play button shows in every other case, so when both buttons exist exactly one is
     * visible.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean pause = playing && isPlaybackActive();
        if(null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(pause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(pause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping leaves the elapsed time visible even if the blinker last hid it.
     */
    private void stopBlinking()
    {
        if(blinker != null &&
            currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestSettingsPermission. If
     * access was granted and a request is still pending, the storage permission step continues
     * with the saved group and track index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if(canWriteSettings())
                {
                    if(pendingTrackIndex != -1 && pendingRequestType != -1)
                    {
                        requestStoragePermission(pendingTrackIndex, pendingRequestType);
                    }
                }
                else
                {
                    pendingTrackIndex = -1;
                    pendingRequestType = -1;
                }
                break;
            }
            default:
            {
                break;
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
     * Reloads the banner into the content ad layout after the base class refreshes its ads.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info task and drops the pending item and the service reference
     * once the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Request codes 1, 2 and 3 are the group numbers used by requestStoragePermission. On a grant,
     * the sound is set for the track index saved in pendingRequestType; other codes go to the base
     * class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean processed = false;
        switch (requestCode)
        {
            case 1:
            {
                processed = true;
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                processed = true;
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                processed = true;
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                break;
            }
        }
        if(!processed)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingTrackIndex = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the transport and indicator buttons. Play hands this screen's list to the service
     * and plays its current index; pause and stop are sent as intents. Prev and next go to the
     * service only while this list is playing; otherwise they move the local current index and
     * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // The index defaults to 0 when there is no list.
                    int index = 0;
                    if(playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
                    // Player type 0 is the same value onStart puts into the START intent.
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logEvent();
                    getString(R.string.Audio340061_activity_title);
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlaybackActive())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                switch(getRepeatMode())
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows share as a permanent action when enabled, and keeps the refresh action only when
     * needRefresh is set. A spinner requested before this point is shown now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshStarting)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if(shuffleSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubmenu.findItem(itemId);
                if(subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu loopSubmenu = item.getSubMenu();
            if(loopSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem subItem = loopSubmenu.findItem(itemId);
                if(subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true here. All others go to the base class, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes from the service's now-playing text, unless that is empty or
                // the no_track string, plus the uri of a remote current item. Without a loaded
                // track, the local current item is formatted instead; with nothing at all, the app
                // name is used.
                String listeningText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(null != currentItem &&
                        currentItem.isRemote())
                    {
                        if(listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if(listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode changes the base class
            // also receives the item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it.
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();
                logEvent();
                getString(R.string.Audio340061_activity_title);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The item id is the track index, and the group id selects the action, matching the groups
     * added in onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        if(menuItemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch(groupId)
        {
            case 1:
            {
                // Sound entries first need write-settings access and then storage permission;
                // canWriteSettings decides which step starts.
                if(allowRingtone)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            }
            case 2:
            {
                if(allowNotificationSound)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            }
            case 3:
            {
                if(allowAlarmSound)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            }
            case 4:
            {
                if(allowShare)
                {
                    if(playlist != null)
                    {
                        // A null item at that index shows an error toast instead of a share
                        // chooser.
                        AudioItem shareItem = playlist.getItem(menuItemIndex);
                        if(shareItem != null)
                        {
                            String listeningText = buildListeningText(shareItem);
                            if(listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 6 remembers the item and opens the progress dialog; onPrepareDialog for id 3
            // then starts the info lookup.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(menuItemIndex);
                    if(infoItem != null)
                    {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 download an item that is downloadable and not a live stream. They
            // use the bound cache service when available, or else start AudioCacheService with a
            // DOWNLOAD intent. Group 11 asks for autoplay and group 12 does not.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if(cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(cacheItem.uri, false, true);
                        }
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        logEvent();
                        getString(R.string.Audio340061_activity_title);
                    }
                }
                break;
            }
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if(cacheItem != null &&
                        cacheItem.isDownloadable() &&
                        !cacheItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(cacheItem.uri, false, false);
                        }
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if(playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if(cacheItem != null)
                    {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
            {
                playTrack(menuItemIndex);
                logEvent();
                getString(R.string.Audio340061_activity_title);
                break;
            }
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // list the service is playing.
            case 16:
            {
                if(audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17:
            {
                if(audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Restarting seeks the playing track to its start when it is the chosen row. In either
            // case the cached progress is reset to 0 when the cache service is bound, and the list
            // is redrawn only if something was reset.
            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean restarted = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) moves the playing track back to its start without sending a
                        // new play intent.
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        restarted = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        restarted = true;
                    }
                    if(restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or with a DELETE intent
            // when unbound.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if(cacheItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, and restores dialog and
     * status state. It then obtains the list: if the manager is idle, an expandable list is loaded
     * from the saved file and a fixed one is built from resources at once; if the manager is busy,
     * the result arrives later by broadcast. Finally it applies theme colors and loads the banner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340061_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // The stub can be inflated only once; if inflation returns null, the placeholder is
            // hidden.
            View inflated = stub.inflate();
            if(null == inflated)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        recyclerView =  (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1)
        {
            themeId = ThemeColors.getThemeId(this);
        }

        // True when the track-info dialog was open, or a lookup was pending, before recreation. It
        // selects a max age of 0 for the reload below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // "ShowingTrackInfo" marks an open dialog, and a parcelled "GettingTrackInfo" item
            // marks a lookup that was in flight; either makes gettingTrackInfo true.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshStarting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }
        pendingAutoPlay = false;
        // A load or expansion may still be running in the manager from before recreation; in that
        // case no new request is started here.
        if(!Audio340061_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable decides from the track type and file arrays whether the
            // manager service must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340061_track_types, R.array.Audio340061_track_files);
            if(playlistExpandable)
            {
                needRefresh  = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the info dialog was showing or
                // pending, the max age is 0.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 24 hours
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expansion is built straight from the four resource arrays,
                // using the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340061/playlist_817945_548182_340061";
                expander = expander.fromResources(this, R.array.Audio340061_track_files, R.array.Audio340061_track_titles, R.array.Audio340061_track_descriptions, R.array.Audio340061_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags were already restored from the saved state, so they are
            // recomputed only on a fresh start.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340061_track_types, R.array.Audio340061_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio340061_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a custom view kept in trackInfoView; closing it with OK or
     * cancel clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it stops a running lookup task and removes the
     * dialog, so onCreateDialog builds it again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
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
                    }).create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    // Shows or hides a heading, divider and text row of the track info dialog.
    private void showInfoRow(View heading, View line, TextView text, String value)
    {
        // A null or empty value hides the heading, divider and text together, so no empty section
        // is left in the dialog.
        if(value != null && value.length() > 0)
        {
            if(heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if(text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if(line != null)
            {
                line.setVisibility(View.GONE);
            }
            if(text != null)
            {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For id 2, the stored track fields are copied into the dialog view, with a placeholder title
     * when none is set. For id 3, a lookup starts for pendingItem. Live streams whose uri differs
     * from lastFailedUrl use StreamInfoTask, and other live streams show an empty result. Assets
     * use AssetInfoTask on a file descriptor, and all other items use FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Rows are filled only while the dialog is meant to be showing and its view has been
            // inflated.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                showInfoRow(trackInfoView.findViewById(R.id.artist_heading),
                    trackInfoView.findViewById(R.id.artist_line),
                    (TextView)trackInfoView.findViewById(R.id.artist_text),
                    trackArtist);
                showInfoRow(trackInfoView.findViewById(R.id.album_heading),
                    trackInfoView.findViewById(R.id.album_line),
                    (TextView)trackInfoView.findViewById(R.id.album_text),
                    trackAlbum);
                showInfoRow(trackInfoView.findViewById(R.id.year_heading),
                    trackInfoView.findViewById(R.id.year_line),
                    (TextView)trackInfoView.findViewById(R.id.year_text),
                    trackYear);
                showInfoRow(trackInfoView.findViewById(R.id.shoutcast_heading),
                    trackInfoView.findViewById(R.id.shoutcast_line),
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text),
                    trackShoutcast);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                showInfoRow(trackInfoView.findViewById(R.id.description_heading),
                    trackInfoView.findViewById(R.id.description_line),
                    descriptionView,
                    trackDescription);
                if(trackDescription != null && trackDescription.length() > 0 && descriptionView != null)
                {
                    // The scroll is posted so it applies after the dialog's views are laid out,
                    // restoring the offset saved in onSaveInstanceState.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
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
        }
        else if(id == 3)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(differsFromLast(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener shoutcastListener = new Audio340061DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener infoListener = new Audio340061TrackInfoListener(this, item);
                if(item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    currentTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the list's folder when one is set: with
                        // folder "audio" and uri "a.mp3", the path is "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened, the task state is cleared and a runnable
                        // is posted with the item, so the info is shown without the lookup.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                            handler.post(new Audio340061ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(infoListener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, an error runnable is posted instead of starting a task.
            if(handler != null)
            {
                handler.post(new Audio340061TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Binds the audio service once per start, guarded by bindRequested and serviceBound, and binds
     * the cache service on every start; onStop undoes both. Receivers for playback, ringtone and
     * playlist-manager broadcasts are registered only when not already held. The controls are then
     * refreshed from whatever service state is available.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no guard flag here; onStop unbinds it unconditionally, pairing one
        // unbind with each start.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * When the screen returns from the stopped state, an expandable list is refreshed according to
     * the manager's stored status. EXPANDED expands the list again, and SAVED reloads the file
     * with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio340061_PlaylistManager.readStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, the pending lookup item, the status text and the refresh
     * flags for onCreate. The description scroll offset is read from the dialog view at this
     * moment, so it can be restored after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshStarting);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then stops
     * the cache task, unbinds both services, stops blinking with the time left visible,
     * unregisters all receivers and drops cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable &&
            !Audio340061_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        stopCacheSyncTask();
        // Unbinding when only bindRequested is set also covers a bind whose connection has not
        // arrived yet.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(blinker != null)
        {
            blinker.stop();
        }
        if(currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache flag and reference are cleared, so later menu actions fall back to intents
        // until the next connection.
        unbindService(cacheConnection);
        cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The base class supplies theme colors. The primary color paints the control bar background,
     * and the accent color goes to applyThemeColors, where -1 means resolve it from the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor)
    {
        if(primaryColor != -1)
        {
            controlsColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Reacts to playback broadcasts only while this screen's list is the one playing, so playback
     * of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlaybackActive())
            {
                if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                    intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws for any other
                    // text and for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState)
                    {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the elapsed time to 0:00.
                        case Preparing:
                        {
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            break;
                        }
                        // Stopped resets the seek bar and time and shows the play button. It also
                        // clears the title unless the title already reads no_track.
                        case Stopped:
                        {
                            if(seekBar == null)
                            {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused makes the elapsed time blink until play resumes or the track
                        // stops.
                        case Paused:
                        {
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // The list is redrawn after each state change so its rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The SEEK_POSITION extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                }
                else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty now-playing text becomes the no_track string. A non-empty one is
                    // blanked when the service is stopped and the title is not already no_track,
                    // matching the Stopped handling above.
                    String nowPlaying = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the title, and setTrackTitle keeps it in
                    // statusText for recreation.
                    String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded list replaces the
     * current one, takes the saved modes, is synced with the audio service, shown, and reconciled
     * with the cache. A missing saved list triggers an expansion, and expansion errors hide the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service has no list or holds
                // the same list as the old one, in which case the new list is handed to it below.
                // It can be true only when audioService was non-null.
                boolean playing = false;
                if(audioService != null)
                {
                    playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes the loaded list through a static getter rather than through
                // the broadcast intent.
                Playlist loadedPlaylist = Audio340061_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if(audioCacheService != null)
                    {
                        if(cacheTask != null)
                        {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340061.this;
                        cacheTask.execute();
                    }
                    // The indicators are redrawn from the stored modes, which are the ones just
                    // applied to the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // The paused look is restored here because onStop stopped the blinker.
                    if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = false;
                if(audioService != null)
                {
                    playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio340061_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if(audioCacheService != null)
                    {
                        if(cacheTask != null)
                        {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340061.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // There is no savePlaylist call here because expandPlaylist already asked the
                    // manager to save after expanding.
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the current list on a background thread, reading the
     * activity's fields at the start. Saved flags are cleared for entries whose file is missing,
     * and for all entries when CacheSettings.isCacheEnabled is false. Queued entries resume
     * downloading when auto-download is on. With the audio service bound, PLAYING or STREAMING
     * marks become STOPPED except on the service's current item. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio340061 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean didCacheChange = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if(playlist != null &&
                audioCacheService != null)
            {
                boolean deleteOnRemove = CacheSettings.isCacheEnabled();
                boolean resumePartial = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    boolean isService = playlist.isSameAs(audioService.getPlaylist());
                    // Outside service playback, isCurrent is compared against AudioItem.empty().
                    AudioItem currentItem = isService ? audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int count = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from the activity
                    // ends the walk early.
                    while(i < count && !isCancelled())
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                // The saved flag is cleared unless caching is enabled, the uri is
                                // non-empty and the cached file exists.
                                if(cacheItem.saved &&
                                    !(deleteOnRemove && audioCacheService != null && itemUri != null && itemUri.length() > 0 && (new File(audioCacheService.getItemPath(itemUri))).exists()))
                                {
                                    audioCacheService.setItemSaved(itemUri, false);
                                    didCacheChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries resume only for downloadable items that are not
                                // live streams.
                                if(resumePartial &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isService || !isCurrent))
                                {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    didCacheChange = true;
                                }
                            }
                            // The service's current item gets the mark matching what the service
                            // is doing. A stopped service leaves that entry unchanged.
                            if(isService &&
                                isCurrent)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    didCacheChange = true;
                                }
                                else if(audioService.isPaused())
                                {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    didCacheChange = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    int i = 0;
                    int count = playlist.size();
                    while(i < count && !isCancelled())
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item != null)
                        {
                            String itemUri = item.uri;
                            if(audioCacheService.hasItem(itemUri) &&
                                audioCacheService.getItem(itemUri).saved &&
                                !(deleteOnRemove && audioCacheService != null && itemUri != null && itemUri.length() > 0 && (new File(audioCacheService.getItemPath(itemUri))).exists()))
                            {
                                audioCacheService.setItemSaved(itemUri, false);
                                didCacheChange = true;
                            }
                        }
                        i++;
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(didCacheChange);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled,
         * something changed, and the view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean didCacheChange = (Boolean)result;
            if(!isCancelled() &&
                didCacheChange &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

   /**
    * On connection, the service reference is taken from the binder, the controls are refreshed,
    * and blinking resumes if playback is paused. A service with no list, or an empty one, receives
    * this screen's list. A service already holding the same list has its instance adopted here and
    * given to the adapter, so both share one current index and state.
    */
   private ServiceConnection audioConnection =
   new ServiceConnection()
   {
       @Override
       public void onServiceConnected(ComponentName name, IBinder iBinder)
       {
           audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
           serviceBound = true;
           updateSeekBar();
           if(isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
           {
               startBlinking();
           }
           if(playlist != null && audioService != null)
           {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist == null || servicePlaylist.size() == 0)
               {
                   // Autoplay is switched off before the list is handed over, so connecting does
                   // not itself request playback.
                   audioService.setPlaylist(playlist);
                   audioService.trackIndex = 0;
                   audioService.setAutoPlay(false);
               }
               else if(playlist.isSameAs(servicePlaylist))
               {
                   playlist = servicePlaylist;
                   audioService.trackIndex = 0;
                   audioService.setAutoPlay(false);
                   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                   if(adapter != null)
                   {
                       adapter.setPlaylist(servicePlaylist);
                   }
               }
               // A pending autoplay starts from track 0 once a service exists to receive it.
               if(pendingAutoPlay)
               {
                   playTrack(0);
                   pendingAutoPlay = false;
               }
           }
           updateShuffleIndicator(getShuffleMode());
           updateRepeatIndicator(getRepeatMode());
       }

       // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
       @Override
       public void onServiceDisconnected(ComponentName name)
       {
           serviceBound = false;
       }
   };

    /**
     * On connection, the cache index is queued for loading from this screen's cache file, and a
     * reconciliation task starts unless one is already held.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.queueLoad("Audio340061_cache.dat");
                if(cacheTask == null)
                {
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio340061.this;
                    cacheTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                loadingTask = null;
            }
        };

   /**
    * Each tick toggles the elapsed-time view between visible and invisible. titleBlinkVisible
    * starts false, so the first tick hides the view; stopBlinking makes it visible again.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
       @Override
       public void run()
       {
           if(currentTimeView != null)
           {
               if(titleBlinkVisible)
               {
                   currentTimeView.setVisibility(View.VISIBLE);
               }
               else
               {
                   currentTimeView.setVisibility(View.INVISIBLE);
               }
               titleBlinkVisible = !titleBlinkVisible;
           }
       }
   });

   private boolean titleBlinkVisible = false;
   /**
    * Created on the main thread along with the activity; showTrackInfo and onPrepareDialog post
    * their UI work through it.
    */
   private final Handler handler = new Handler();

   /**
    * Updates the seek bar and elapsed time, and reschedules itself 1000 ms later while the service
    * reports playing, so the chain ends once playback stops. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
       @Override
       public void run()
       {
           if(audioService == null)
           {
               return;
           }
           if(seekBar != null)
           {
               int position = audioService.getPosition();
               if(position != -1)
               {
                   seekBar.setProgress(position);
                   setElapsedText(TimeFormatter.format(position));
               }
               else
               {
                   seekBar.setProgress(position);
                   setElapsedText("0:00");
               }
               if(audioService.isPlaying())
               {
                   seekBar.postDelayed(progressUpdater, 1000);
               }
           }
       }
   };

    private int rotation = -1;

    /**
     * The base activity's class list comes from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }
        playTrack(index);
        logEvent();
        getString(R.string.Audio340061_activity_title);
    }

    /**
     * Builds a row's context menu. Each entry uses the track index as its item id and a group
     * number that onContextItemSelected maps to an action: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
