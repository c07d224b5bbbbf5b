/*
 * Runs playlist jobs in the background: it loads a saved playlist from a file, expands the
 * in-memory playlist with tracks taken from four string-array resources, and saves a playlist back
 * to a file. Each job arrives as an Intent action and is processed on the IntentService worker
 * thread. Results go into the static current playlist and are announced through broadcasts. Every
 * status change is also written to private SharedPreferences, so the static query methods can
 * report progress from any component. A CANCEL start is caught on the main thread in
 * onStartCommand, which sets flags that the worker thread checks after loading and around
 * expanding.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads the current Playlist from a file, expands it with
 * additional data from string-array resources and saves it back.
 */
public class Audio340055_PlaylistManager extends IntentService
{
    
    /**
     * Shared across components. LOAD and EXPAND replace it on success, EXPAND reads it as the
     * skeleton to expand, and SAVE writes it to disk.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last value passed to setStatus. Error and not-loaded broadcasts send
     * its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or expander currently in use so the main thread (onStartCommand, onDestroy)
     * can cancel it while the worker thread is using it. This is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL start. The LOAD branch checks it after loading, and the EXPAND
     * branch checks it before and after expanding.
     */
    private volatile boolean cancelled;
    
    public Audio340055_PlaylistManager()
    {
        super( Audio340055_PlaylistManager.class.getSimpleName() );
        
    }
    
    /**
     * Returns the current Playlist in memory.
     * 
     * @return Current Playlist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted status, falling back to UNKNOWN when the preferences have no STATUS key.
     * The stored string always comes from an enum name() in setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager",
            MODE_PRIVATE
        );
        
        if ( null != prefs && prefs.contains( "STATUS" ) ) {
            String statusName = prefs.getString(
                "STATUS",
                PlaylistStatus.UNKNOWN.name()
            );
            
            status = PlaylistStatus.valueOf( statusName );
        }
        
        return status;
    }
    
    /**
     * Makes a Playlist available to all components via a static property.
     * 
     * @param playlist Playlist to store.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here and as saving in isSaving, so a caller polling during
     * an expansion sees both flags true.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        
        return ( 
            status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING 
        );
    }
    
    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        
        return ( 
            status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING 
        );
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // While SAVING, loader holds the saving instance created by savePlaylist, so it is not
        // marked cancelled. In any other status, a load that is pending or running is marked
        // CANCELLED.
        if ( status != PlaylistStatus.SAVING ) {
            if ( null != loader && ( loader.isPending() || loader.isRunning() ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ( null != expander && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Process a new Intent.
     * 
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( null != intent ) {
            final String action = intent.getAction();

            if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.LOAD".equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                
                String filename = intent.getStringExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
                );
                
                // Defaults to one day in milliseconds. A value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );
                
                // broadcastError adds the FILENAME extra only when it is non-null, so a missing
                // filename produces an error broadcast with just the status.
                if ( null == filename || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    
                } else {
                    Playlist playlist = null;
                    
                    playlist = loadPlaylist( filename, maxAgeMillis );
                    
                    // A cancellation discards even a successfully read playlist, leaving
                    // currentPlaylist unchanged.
                    if ( 
                        cancelled || 
                        ( null != loader && loader.isCancelled() ) || 
                        ( null != expander && expander.isCancelled() ) 
                    ) {
                        /* User requested loading or expanding cancellation */
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                        return;
                    }
                    
                    if ( null != playlist ) {
                        // Store new playlist locally.
                        if ( null != playlist ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( 
                                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            broadcastIntent.addCategory( 
                                Intent.CATEGORY_DEFAULT 
                            );
                            
                            // Assigned before sendBroadcast so receivers calling
                            // getCurrentPlaylist get the new playlist. The status stays FRESH, as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra( 
                                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
                                filename 
                            );
                            
                            sendBroadcast( broadcastIntent );
                        }
                        
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
                            status.name()
                        );
                        
                        broadcastIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                            filename
                        );
                        
                        sendBroadcast( broadcastIntent );
                    }
                }
                
            } else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                
                Playlist playlist = null;
                // The resource IDs stay 0 and saving stays off unless a current playlist exists.
                // In that case the else branch at the end reports ERROR_EXPANDING with no filename
                // or playlist id.
                int filesResId = 0;
                int titlesResId = 0;
                int descripResId = 0;
                int trackTypesResId = 0;
                boolean continueToSave;
                
                Playlist skeleton = getCurrentPlaylist();
                String playlistId = ( null == skeleton ? null : skeleton.id );
                
                if ( null != skeleton ) {
                    filesResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    titlesResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    descripResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    trackTypesResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    String filename = intent.getStringExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
                    );
                    
                    // A null or empty filename turns saving off.
                    continueToSave = ( 
                        null != filename && ! "".equals( filename ) &&
                        intent.getBooleanExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        )
                    );
                    
                    if ( cancelled  ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        // Cancellation arrived before any expansion work, so no expander is
                        // created for this request.
                        broadcastError( null, skeleton.id );
                        return;
                        
                    } else if ( null != skeleton ) {
                        Resources resources = this.getResources();
                        
                        if ( null != resources ) {
                            // The new expander copies the skeleton's id, title, author, info,
                            // description and location. Its tracks come from the four arrays,
                            // which are passed to expand in the order files, titles, descriptions,
                            // track types.
                            expander = new Playlist.PlaylistExpander(
                                skeleton.id, 
                                skeleton.title
                            );
                            
                            if ( null != expander ) {
                                String[] files = resources.getStringArray( 
                                    filesResId 
                                );
                                String[] titles = resources.getStringArray( 
                                    titlesResId 
                                );
                                String[] descriptions = 
                                    resources.getStringArray( descripResId );
                                String[] trackTypes = 
                                    resources.getStringArray( trackTypesResId );
                                
                                expander.author = skeleton.author;
                                expander.info = skeleton.info;
                                expander.description = skeleton.description;
                                expander.location = skeleton.location;
                                
                                playlist = expander.expand(
                                    files, titles, descriptions, trackTypes 
                                ).build();
                            }
                        }
                    }
                    
                    // The flag only counts when a playlist was built. A cancellation seen through
                    // the expander counts in every case.
                    if ( 
                        ( ( null != expander ) && 
                        ( expander.isCancelled() ) ) ||
                        ( cancelled && null != playlist )
                    ) {
                        // User requested cancellation.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, skeleton.id );
                        return;
                    }
                    
                    if ( null != playlist ) {
                        // EXPANDED is persisted before the broadcast. If saving follows,
                        // savePlaylist then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        
                        if ( null != playlist ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( 
                                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            broadcastIntent.addCategory( 
                                Intent.CATEGORY_DEFAULT 
                            );
                            
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra( 
                                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", 
                                playlist.id 
                            );
                            
                            sendBroadcast( broadcastIntent );
                        }
                        
                        if ( continueToSave ) {
                            savePlaylist( playlist, filename );
                        }
                        
                    } else {
                        // The expansion produced nothing. The error broadcast carries the
                        // skeleton's id.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                
            } else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.SAVE".equals( action ) ) {
                // savePlaylist sets SAVING again when its input is valid. A null current playlist
                // or a missing filename ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                
                savePlaylist( 
                    currentPlaylist,
                    intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME" )
                );
                
            } else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread for every start, before the intent is queued for
        // onHandleIntent. A CANCEL therefore takes effect while an earlier job is still running on
        // the worker thread. The intent is still passed to super below.
        if ( 
            ( null != intent ) &&
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.CANCEL".equals( intent.getAction() ) 
        ) {
            cancelled = true;
            
            if ( null != loader ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if ( null != expander ) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand( intent, flags, startId );
    }
    
    /**
     * Returns null on cancellation, read failure, a stale file, a missing file or an IOException.
     * Each case except the first sets its own status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;
        long timestamp; 
        
        // Replaces any previous loader so CANCEL and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        
        if ( null != loader ) {
            try {
                // The clock is read before loading so the age measures the time from the loader's
                // timestamp to the start of this request.
                timestamp = System.currentTimeMillis();
                
                loader.load( this, filename );
                
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    // A cancelled load returns null without changing the status, leaving LOADING.
                    // The caller's cancellation check then sets CANCELLED_LOADING.
                    if ( ! loader.isCancelled() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return null;
                    
                } else {
                    long age = timestamp - loader.timestamp;
                    
                    // For example, with maxAgeMillis 86400000, a file whose timestamp is 90000000
                    // ms before now has an age of 90000000, which is greater than the maximum, so
                    // the status becomes STALE. A timestamp 5000 ms in the future gives an age of
                    // -5000, which is also STALE.
                    if ( 
                        maxAgeMillis > 0 && (   // Maximum age specified and...
                            age < 0 ||          // Date in future or...
                            age > maxAgeMillis  // too old.
                        ) 
                    ) {
                        setStatus( PlaylistStatus.STALE );
                        
                        // Don't bother loading Playlist - too old.
                        return null;
                    }
                    
                    // The playlist body is read only after the timestamp check passes.
                    playlist = loader.readPlaylist( this );
                    
                    setStatus( PlaylistStatus.FRESH );
                }
                
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
                
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        
        return playlist;
    }
    
    /**
     * Writes the playlist to the file and, on success, sets SAVED and broadcasts PLAYLIST_SAVED
     * with the filename, then returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( 
            null != playlist && 
            null != filename && ! "".equals( filename )
        ) {
            setStatus( PlaylistStatus.SAVING );
            
            // Stored in the shared field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            
            if ( null == loader ) {
                return;
            }
            
            try {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( 
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                    filename
                );
                sendBroadcast( broadcastIntent );
                
                return;
                    
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
    
    /**
     * commit writes synchronously. Every caller sets the status before sending its broadcast, so a
     * receiver that calls getStatus sees the new value.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        
        SharedPreferences prefs = this.getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager",
            MODE_PRIVATE
        );
        
        if ( null != prefs ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if ( null != prefsEditor ) {
                prefsEditor.putString( 
                    "STATUS",
                    status.name()
                );
                
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * One ERROR action covers loading, expanding and saving failures and cancellations. The STATUS
     * extra tells them apart, and FILENAME and PLAYLIST_ID are added only when given.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction( 
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.ERROR"
        );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        
        broadcastIntent.putExtra(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
            status.name()
        );
        
        if ( null != filename ) {
            broadcastIntent.putExtra( 
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
                filename 
            );
        }
        
        if ( null != playlistId ) {
            broadcastIntent.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        }
        
        sendBroadcast( broadcastIntent );
    }
}
