/*
 * Runs playlist jobs on IntentService's single worker thread. LOAD reads a saved playlist file,
 * EXPAND builds a fuller playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Every step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, and the static is... helpers read it back from any
 * context. Results reach other components only through broadcasts whose STATUS, FILENAME and
 * PLAYLIST_ID extras describe the outcome. A loaded or expanded playlist is kept in a static field
 * that getCurrentPlaylist exposes, and CANCEL is acted on in onStartCommand so it can reach a job
 * that is already running.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled one at a time, each to completion, so LOAD, EXPAND and SAVE never
 * overlap within one instance.
 */
public class Audio340054_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile; holds the most recent loader, whether it was made for loading
	 * or for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Kept after an expansion ends, so the LOAD cancellation check can still see an expander that
	 * was cancelled earlier.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist; a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared in this class, so every later check
	 * in the same instance sees it as true.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio340054_PlaylistManager() {
		
		super( "Audio340054_PlaylistManager" );
	}
	
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable or too old, or when the loader cancels or
	 * fails. A cancelled load leaves status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
		
		Playlist playlist = null;
		
		// Prepare to load the playlist (data model).
   		loader = new Playlist.PlaylistLoader();
   		
   		// Did we successfully prepare?
   		if ( loader != null ) {
    		
   			// Yes, enter a try-catch block in case the file isn't there.
    		try {
    			
	    		// Taken before loading, so the age check measures from when loading began; a max
	    		// age of zero or less skips that check entirely.
	    		long timeStartedLoading = System.currentTimeMillis();
	    		
	    		// Load the playlist ( create the data model in memory ).
				loader.load( this, filename );
				
	    		if ( loader.isCancelled() || loader.hasFailed() ) {
	    			
	    			if ( !loader.isCancelled() ) {
	    				setStatus( PlaylistStatus.ERROR_LOADING );
	    			}
	    			
	    			return playlist;
	    		}
	    		
	    		// See if the user wants just fresh files or will take everything.
	    		if ( maxAgeMilliseconds > 0 ) {
	    			
	    			// Yes, be sure to get just fresh files.
	    			
	    			long fileTime = timeStartedLoading - loader.timestamp;
	    			
	    			// With the one-day default of 86,400,000 ms, a file stamped 25 hours before
	    			// loading gives 90,000,000 and is STALE. A timestamp later than the start
	    			// gives a negative age and is rejected as well.
	    			if ( fileTime < 0 || fileTime > maxAgeMilliseconds ) {
	    				
	    				// File is too old; no playlist was loaded.
	    				
	    				setStatus( PlaylistStatus.STALE );
	    				
	    				return null;
	    			}
	    		}
	    		
	    		// Get the data model just loaded.
	    		playlist = loader.readPlaylist( this );
	    		
	    		// The playlist was loaded.
	    		
	    		setStatus( PlaylistStatus.FRESH );
	    		
    		} catch ( FileNotFoundException e ) {
    			
    			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
    			// of PLAYLIST_NOT_LOADED can tell the two apart.
    			setStatus( PlaylistStatus.NOT_FOUND );
    			
    		} catch ( IOException ioe ) {
    			
    			ioe.printStackTrace();
    			
    			setStatus( PlaylistStatus.ERROR_LOADING );
    		} 
    		
    	} else {
    			
    		return playlist; 
    	}

    	
    	return playlist;
	}
	
	
	/**
	 * Reads the value setStatus persisted, so it reflects the last step of any instance even after
	 * the service has stopped. With no STATUS key it returns UNKNOWN. The stored text must be a
	 * PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences savedStatus;
        savedStatus = context.getSharedPreferences( 
        	"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager", Context.MODE_PRIVATE );
        
        if ( savedStatus != null ) {
        	
			if ( savedStatus.contains( "STATUS" ) ) {
				
				status = PlaylistStatus.valueOf( 
					savedStatus.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return status;
	}

	
	static void setCurrentPlaylist( Playlist playlist ) {
		
		currentPlaylist = playlist;
	}

	
	/**
	 * Rejects a null playlist, a null name or an empty name before touching the loader, and
	 * reports ERROR_SAVING through an ERROR broadcast that leaves out FILENAME when the name is
	 * null. On success the status goes SAVING then SAVED, and PLAYLIST_SAVED carries the filename.
	 * An IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		
		if ( playlist == null || filename == null ) {
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			
			return;
		}
		
		if ( "".equals( filename ) ) {
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			
			return;	
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// Get a playlist loader to save the playlist.
		loader = new Playlist.PlaylistLoader( playlist );
		
		if ( loader == null ) {
			
			return;
		}
		
   		try {
   			
			loader.save( this, filename );
			
			setStatus( PlaylistStatus.SAVED );
			
			// Tell listeners the playlist was saved.
	        Intent playlistSavedIntent = new Intent();
	        
	        playlistSavedIntent.setAction( 
	        		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	        playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
	        playlistSavedIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename );

	        this.sendBroadcast( playlistSavedIntent );

		} catch ( IOException ioe ) {
			
			ioe.printStackTrace();
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			
			broadcastError( filename, null );
		} 
	}

	
	/**
	 * Updates the field before the preferences. Because commit() applies the change before
	 * returning, a static is... helper called right after sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		
		this.status = status;
		
		SharedPreferences savedStatus;
        savedStatus = getSharedPreferences( 
        	"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager", Context.MODE_PRIVATE );
        
        if ( savedStatus != null ) {
        	
        	SharedPreferences.Editor editor = savedStatus.edit();
        	
        	if ( editor != null ) {
	        	editor.putString( "STATUS", status.name() );
	        	editor.commit();
        	}
        }
	}
	
	
	/**
	 * Callers set the status first, because the STATUS extra is taken from the status field at
	 * send time; a null filename or playlistId leaves that extra out.
	 */
	private void broadcastError( String filename, String playlistId ) {
		
		Intent error = new Intent();
        
        error.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.ERROR" );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name() );
        
        if ( filename != null ) {
        	
        	error.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename );
        }
        
       	if ( playlistId != null ) {
           	
        	error.putExtra( 
        		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId );
       	}
        
        sendBroadcast( error );
	}
	
	
	/**
	 * True only for EXPANDING as last persisted; UNKNOWN, when nothing was stored yet, gives
	 * false.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus( context );
		
		if ( status == PlaylistStatus.EXPANDING ) {
			
			return true;
		}
		
		return false;
	}

	
	/**
	 * Treats LOADING and EXPANDING as busy; every other state gives false.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus( context );
		
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Treats SAVING and EXPANDING as busy; an expansion may go on to save, so both count.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus( context );
		
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		
		// While a save is in progress the loader is left untouched. Otherwise a running or pending
		// loader is stopped by writing its state directly as CANCELLED.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Dispatches on the intent action; a null intent or an unmatched action does nothing.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		// Only one thread calls this.
		
		if ( intent != null ) {
			
			String action = intent.getAction();
			
			if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.LOAD".equals( action ) ) {
				
				// Set before validation so isLoadingOrExpanding reports busy for the whole job.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( 
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME" );
				
				// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the sender gives
				// no max age.
				long expirationTimeMilliseconds = intent.
							getLongExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
									1000 * 60 * 60 * 24 );

				if ( filename == null || "".equals( filename ) ) {
					
					setStatus( PlaylistStatus.ERROR_LOADING );
					
					broadcastError( filename, null );
					
					return;
				}

				Playlist playlist = loadPlaylist( filename, expirationTimeMilliseconds );
				
				// Checked before the null result, so a cancelled load is reported as
				// CANCELLED_LOADING through the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
				// The expander test also catches an expansion cancelled earlier in this instance.
				if ( cancelled || ( loader != null && loader.isCancelled() ) 
						|| ( expander != null && expander.isCancelled() ) ) {
					
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					
					broadcastError( filename, null );
					
					return;
				}

				
				// STATUS then carries STALE, NOT_FOUND or ERROR_LOADING.
				if ( playlist == null ) {
					
					// The playlist was not loaded.
					
					String status = this.status.name();
					
					Intent broadcast = new Intent();
					
					broadcast.setAction( 
							"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status );
					broadcast.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename );

					sendBroadcast( broadcast );
					
					return;
				}
				
				if ( playlist != null ) {
					setCurrentPlaylist( playlist );
				}
				
		        Intent playlistLoaded = new Intent();
		        
		        playlistLoaded.setAction( 
		        		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		        playlistLoaded.addCategory( Intent.CATEGORY_DEFAULT );
		        playlistLoaded.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename );
		        		
		        sendBroadcast( playlistLoaded );

			} 
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.EXPAND".equals( action ) ) {
				
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist playlist = currentPlaylist;
				
				// Nothing to expand without a current playlist.
				if ( playlist == null ) {
					
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, null );
					
					return;
				}
				
				// Captured before expansion so error broadcasts name the playlist that was being
				// expanded.
				String playlistId = playlist.id;
				
				// Each id must name a string-array resource, since getStringArray throws
				// Resources.NotFoundException otherwise; the default 0 names none.
				int filesResId = intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				
				String expandedFilename = intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME" );
				boolean saveExpandedPlaylist = intent.getBooleanExtra( 
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
				
				// A null or empty name turns saving off.
				if ( expandedFilename == null || "".equals( expandedFilename ) ) {
					saveExpandedPlaylist = false;
				}
				
				Playlist expandedPlaylist = null;
				
				if ( cancelled ) {

					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError( null, playlist.id );
					
					return;
				}
				else if ( playlist != null ) {
    	        	
					Resources resources = this.getResources();
					
					if ( resources != null ) {
						
			    		expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
			    		
			    		if ( expander != null ) {
			    			
				    		String[] files = resources.getStringArray( filesResId );
				    		String[] titles = resources.getStringArray( titlesResId );
				    		String[] descriptions = resources.getStringArray( descriptionsResId );
				    		String[] trackTypes = resources.getStringArray( trackTypesResId );
		
					        // Carries created, version and language over from the source playlist
					        // so the expanded one keeps them.
					        expander.created = playlist.created;
					        expander.version = playlist.version;
					        expander.language = playlist.language;
					        expandedPlaylist = expander.expand( 
				    			files, 
				    			titles, 
				    			descriptions, 
				    			trackTypes ) 
				    	  		
				    	  			.build();
			    		}
					}
    	        }
				
				// An expansion cancelled through the expander takes priority. A raised cancelled
				// flag only counts when a result was produced; otherwise the null result falls
				// through to ERROR_EXPANDING.
				if ( ( expander != null && expander.isCancelled() )
						|| ( cancelled && expandedPlaylist != null ) ) {

					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError( null, playlistId );
					
					return;
				}
				
				
				if ( expandedPlaylist == null ) {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, playlistId );
				}
					
				else if ( expandedPlaylist != null ) {
					
					setStatus( PlaylistStatus.EXPANDED );

					if ( expandedPlaylist != null ) {

				        Intent playlistExpanded = new Intent();
				        
				        playlistExpanded.setAction( 
				        		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
				        playlistExpanded.addCategory( Intent.CATEGORY_DEFAULT );
				        // The expanded playlist becomes the current one before the broadcast is
				        // sent, so a receiver calling getCurrentPlaylist gets the new one.
				        currentPlaylist = expandedPlaylist;
				        playlistExpanded
				        	.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
				        
				        sendBroadcast( playlistExpanded );
					}
				        
			        // Saving runs after PLAYLIST_EXPANDED is sent, so the status then moves on
			        // from EXPANDED to SAVING and SAVED or ERROR_SAVING.
			        if ( saveExpandedPlaylist ) {
			        	
	    	        	savePlaylist( expandedPlaylist, expandedFilename );
			        }
    	        }
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.SAVE".equals( action ) ) {
				
				// A null current playlist or a missing filename is turned into ERROR_SAVING by
				// savePlaylist.
				setStatus( PlaylistStatus.SAVING );
				
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra( 
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME" );
				
		        savePlaylist( playlist, filename );
			}
			else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it for the worker, which
	 * is why CANCEL is handled here. It flags the instance, cancels any loader or expander so the
	 * running job can notice, and calls stopSelf. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {

		if ( intent != null ) {

			String action = intent.getAction();
			if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340054.PlaylistManager.action.CANCEL".equals( action ) ) {
				
				cancelled = true;
				
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if ( expander != null ) {
					expander.cancel();
				}
				
	        	this.stopSelf();
	        	
			}
		}
		
        return super.onStartCommand( intent, flags, startId );
	}
}
