/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources named in
 * the intent, and SAVE writes the current playlist to a file. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static readStatus, isLoading, isExpanding and isSaving helpers. Results
 * go out as broadcasts whose extras carry the filename, playlist id or status name. A loaded or
 * expanded playlist becomes the static current playlist shared with the rest of the package.
 * CANCEL intents skip the queue in onStartCommand and flag the running loader or expander.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339978_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.dradenor.MahmoudKhalilAlHusaryQuran";

	/**
	 * Name of the private preferences file; the status is stored in it under STATUS_KEY as the
	 * enum constant's name.
	 */
	private static final String SHARED_PREFERENCES_ID =	
			PACKAGE + ".Audio339978.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onHandleIntent uses these on the IntentService worker thread, while
	 * onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistExpander	expander		= null;
	private volatile Playlist.PlaylistLoader	loader			= null;
	
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean					cancelled		= false;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus				status			= 
			PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE both start from it.
	 */
	private static Playlist	currentPlaylist	= null;
	
	public Audio339978_PlaylistManager() {
		
		super( "Audio339978_PlaylistManager" );
		
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns null when the load is cancelled, fails, throws or is too old. Only the stale, failed
	 * and exception cases set a new status. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		
		Playlist playlist =null;
		
		long timestamp;
		
		// This local shadows the status field. It is set only for a failed load and in the catch
		// blocks, and passed to setStatus once, after the try.
		PlaylistStatus status = null;
		
		// Stored in the field rather than a local so that a CANCEL arriving during load can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		
		if( loader != null ) {
			
			try {
				
				// Taken before load starts, so the age is measured from the start of loading.
				timestamp = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				if( !loader.isCancelled() && !loader.hasFailed() ) {
				
					if( maxAgeMilliSecs > 0 ) {

						// Example: now is 90000000 and the loaded timestamp is 2000000, so elapsed
						// is 88000000, which is over a one-day limit of 86400000 and gives STALE.
						// A negative elapsed, meaning a timestamp in the future, is also STALE. A
						// maxAge of zero or less skips this check.
						long elapsedMilliSecs = timestamp - loader.timestamp;
						
						if(	elapsedMilliSecs < 0 || 
							elapsedMilliSecs > maxAgeMilliSecs ) {
							
							setStatus( PlaylistStatus.STALE );
							
							return null;
							
						}
						
					}
					
					// The playlist is read only after the age check has passed.
					playlist = loader.readPlaylist( this );
					
					setStatus( PlaylistStatus.FRESH );
					
				} else if( loader.hasFailed() ) {
					
					status = PlaylistStatus.ERROR_LOADING;
					
				}
				
			} catch(FileNotFoundException e) {
				
				status = PlaylistStatus.NOT_FOUND;
				
			} catch(IOException e) {
				
				e.printStackTrace();
				
				status = PlaylistStatus.ERROR_LOADING;
				
			}
			
			if( status != null ) {
				
				setStatus( status );

			}
			
		}
		
		return playlist;
		
	}

	/**
	 * Reads the persisted status, so any component can call it without a reference to the service;
	 * an absent key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences( SHARED_PREFERENCES_ID, 
						MODE_PRIVATE );
		
		if(	preferences != null &&
			preferences.contains( STATUS_KEY ) ) {
			
			status =
					PlaylistStatus.valueOf( 
							preferences.getString( STATUS_KEY, 
									PlaylistStatus.UNKNOWN.name() ) );
			
		}
		
		return status;
		
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		
		currentPlaylist = playlist;
		
	}

	/**
	 * Sets SAVING and saves through a loader that wraps the playlist, then sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
	 * an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		
		if(	playlist != null &&
			filename != null && !"".equals( filename ) ) {

			setStatus( PlaylistStatus.SAVING );
			
			loader = new Playlist.PlaylistLoader( playlist );
			
			if( loader == null ) {
				
				return;
				
			}
				
			try {
				
				loader.save( this, filename );
				
				// The status is set before the broadcast, so a receiver that calls readStatus sees
				// SAVED.
				setStatus( PlaylistStatus.SAVED );
				
				Intent intent = new Intent();
				
				intent.setAction( PACKAGE + 
						".Audio339978.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				
				intent.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", 
						filename );
				
				sendBroadcast( intent );
				
				// Returning here skips the error path below.
				return;

			} catch(IOException e) {
				
				e.printStackTrace();
				
			}
			
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( filename, null );

	}
	
	/**
	 * Updates the field and the preferences; commit writes synchronously, so the value is stored
	 * before any broadcast that follows. The argument must not be null, because name() is called
	 * on it.
	 */
	private void setStatus( PlaylistStatus status ) {
		
		this.status = status;
		
		SharedPreferences preferences =
				getSharedPreferences( SHARED_PREFERENCES_ID, MODE_PRIVATE );
		
		if( preferences != null ) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if( editor != null ) {
				
				editor.putString( STATUS_KEY, status.name() );
				
				editor.commit();
				
			}
			
		}
		
	}

	/**
	 * Takes the status from the field, so callers must call setStatus before this; a null filename
	 * or playlistId leaves that extra out.
	 */
	private void broadcastError( String filename, String playlistId ) {
		
		Intent intent = new Intent();
		
		intent.setAction( PACKAGE + 
				".Audio339978.PlaylistManager.broadcast.ERROR" );
		
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( PACKAGE + ".PlaylistManager.extra.STATUS", 
				status.name() );
		
		if( filename != null ) {
		
			intent.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", 
					filename );
		
		}
		
		if( playlistId != null ) {
			
			intent.putExtra( PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID", 
					playlistId );
			
		}
		
		sendBroadcast( intent );

	}
	
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		
		PlaylistStatus status = readStatus( contextWrapper );
		
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isLoading( ContextWrapper contextWrapper ) {
		
		PlaylistStatus status = readStatus( contextWrapper );
		
		// EXPANDING counts as loading too.
		return 
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSaving( ContextWrapper contextWrapper ) {
		
		PlaylistStatus status = readStatus( contextWrapper );
		
		// EXPANDING counts as saving too.
		return 
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is still pending or running when the service is destroyed is marked
		// cancelled, except while the status is SAVING, when it is left as it is.
		if(	status != PlaylistStatus.SAVING &&
			loader != null &&
			( loader.isPending() || loader.isRunning() ) ) {

			loader.state =	Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		if(	expander != null &&
			( expander.isPending() || expander.isRunning() ) ) { 
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if( intent != null ) {

			final String action = intent.getAction();

			if(	(PACKAGE + 
				".Audio339978.PlaylistManager.action.LOAD").equals( action ) ) {	
				//
				// LOAD
				//				
				Playlist playlist;
					
				// LOADING is stored first so pollers see it for the whole load; loadPlaylist may
				// replace it.
				setStatus( PlaylistStatus.LOADING );

				final String filename = 
						intent.getStringExtra( PACKAGE +
								".PlaylistManager.extra.FILENAME" );

				// The default of 86400000 ms is one day.
				final long maxAgeMilliSecs =
						intent.getLongExtra( PACKAGE +
								".PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L );

				if(	filename == null ||
					"".equals( filename ) ) {

					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( filename, null );
					
				} else {
				
					playlist = loadPlaylist( filename,	maxAgeMilliSecs );
					
					// Checked before the null result, because loadPlaylist also returns null for a
					// cancelled load; this branch turns that case into CANCELLED_LOADING.
					if(	cancelled || 
						( loader != null && 
						loader.isCancelled() ) ||
						( expander != null && 
						expander.isCancelled() ) ) {
						// Cancelled.
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						broadcastError( filename, null );

						return;
						
					} else if( playlist == null ) {
						// Failed to load.
						Intent bintent = new Intent();
						
						bintent.setAction( PACKAGE + 
								".Audio339978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						
						bintent.addCategory( Intent.CATEGORY_DEFAULT );
					
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						bintent.putExtra( PACKAGE + 
								".PlaylistManager.extra.STATUS", status.name() );

						bintent.putExtra( PACKAGE + 
								".PlaylistManager.extra.FILENAME", filename );

						sendBroadcast( bintent );					
						
						return;
						
					}
				
					if( playlist != null ) {
					
						Intent bintent = new Intent();
					
						bintent.setAction( PACKAGE + 
								".Audio339978.PlaylistManager.broadcast.PLAYLIST_LOADED" ); 
					
						bintent.addCategory( Intent.CATEGORY_DEFAULT );
					
						// Assigned before sending, so receivers of PLAYLIST_LOADED can read the
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
					
						bintent.putExtra( PACKAGE + 
								".PlaylistManager.extra.FILENAME", filename );

						sendBroadcast( bintent );
					
					}
					
				}
				
			} else if(	(PACKAGE + 
						".Audio339978.PlaylistManager.action.EXPAND").equals( action ) ) {
				//
				// EXPAND
				//				
				Playlist inputPlaylist;
				Playlist expandedPlaylist =	null;

				String[] files;
				String[] titles;
				String[] descriptions;
				String[] mediaTypes;
				Resources resources;

				setStatus( PlaylistStatus.EXPANDING );

				// Expanding always starts from the shared current playlist, so a LOAD or
				// setCurrentPlaylist must have supplied one first.
				inputPlaylist = getCurrentPlaylist();
				
				if( inputPlaylist == null ) {
					
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, null );
					
					return;
					
				}

				// Kept in a local so the error broadcasts below can still carry the id.
				final String inputPlaylistId = inputPlaylist.id; 
				
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra( PACKAGE +
						".PlaylistManager.extra.FILES_RES_ID", 0 );

				final int titlesResId = intent.getIntExtra( PACKAGE +
						".PlaylistManager.extra.TITLES_RES_ID", 0 );

				final int descriptionsResId = intent.getIntExtra( PACKAGE +
						".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );

				final int mediaTypesResId = intent.getIntExtra( PACKAGE +
						".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				
				final String filename =
						intent.getStringExtra( PACKAGE + 
								".PlaylistManager.extra.FILENAME" );
				
				final boolean saveAfterExpanding = 
						// Save the expanded playlist if the filename is not
						// empty and the flag is set.
						filename != null && !"".equals( filename ) &&
						
						intent.getBooleanExtra( PACKAGE + 
								".PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false );
				
				if( cancelled ) {
					
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError(null, inputPlaylist.id);
					
					return;
				
				} else if( 	inputPlaylist != null	&& 
							(resources = getResources()) != null ) {
					
					// Stored in the field so a CANCEL can reach it. Description, info, author and
					// image are copied over from the input playlist before expanding.
					expander =	
							new Playlist.PlaylistExpander( inputPlaylist.id, 
									inputPlaylist.title );
					
					if( expander != null ) {
				
						files =
								resources.getStringArray( filesResId );
					
						titles =
								resources.getStringArray( titlesResId );
					
						descriptions =
								resources.getStringArray( descriptionsResId );
					
						mediaTypes =	resources.getStringArray( mediaTypesResId );
					
						expander.description =
								inputPlaylist.description;
					
						expander.info =
							inputPlaylist.info;
					
						expander.author =
							inputPlaylist.author;
					
						expander.image =	inputPlaylist.image;
					
						// The four arrays are passed together; expand followed by build yields the
						// new playlist.
						expandedPlaylist =
							expander.
							expand( files, titles, descriptions, mediaTypes ).
							build();
				
					}
					
				}
				
				// Cancellation wins over a built result, so a playlist finished just as CANCEL
				// arrived is not made current.
				if(	cancelled || ( expander != null && expander.isCancelled() ) ) {
					// Cancelled.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					
					broadcastError(null, inputPlaylistId);
					
					return;
				
				} else if( expandedPlaylist != null ) {

					setStatus( PlaylistStatus.EXPANDED );
					
					Intent bintent = new Intent();
					
					bintent.setAction( PACKAGE + 
							".Audio339978.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ); 
					
					bintent.addCategory( Intent.CATEGORY_DEFAULT );

					// Assigned before the broadcast, so receivers of PLAYLIST_EXPANDED can read
					// the new playlist through getCurrentPlaylist.
					currentPlaylist = expandedPlaylist;
					
					bintent.putExtra( PACKAGE +
							".PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id );

					sendBroadcast( bintent );
					
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then to SAVED or ERROR_SAVING.
					if( saveAfterExpanding ) {

						savePlaylist( expandedPlaylist, filename );
						
					}
					
				} else {

					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError(null, inputPlaylistId);

				}
	
			} else if(	(PACKAGE + 
						".Audio339978.PlaylistManager.action.SAVE").equals( action ) ) {
				//
				// SAVE
				//				
				setStatus( PlaylistStatus.SAVING );

				final String filename = 
						intent.getStringExtra( PACKAGE + 
								".PlaylistManager.extra.FILENAME" ); 
				
				// Saves the shared current playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(	getCurrentPlaylist(), filename );
				
			} else if(	(PACKAGE + 
						".Audio339978.PlaylistManager.action.CANCEL").equals( action ) ) {
				//
				// CANCEL
				//
				// Already handled in onStartCommand.
				
			}
			
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//
		// Cancel requests may arrive while a load or expand request is being
		// handled, so they are handled here right away instead of being
		// queued and then handled in onHandleIntent.
		//
		if(	intent != null &&
			(PACKAGE + 
			".Audio339978.PlaylistManager.action.CANCEL").equals( intent.getAction() ) ) {
	
			// onStartCommand runs on the main thread before the intent is queued, so these flags
			// reach a load or expand that is already running on the worker thread.
			cancelled = true;

			if( loader != null ) {
				
				loader.state =	Playlist.PlaylistLoader.LoaderState.CANCELLED;
						
			}
			
			if( expander != null ) {
				
				expander.cancel();
				
			}

			// stopSelf asks the system to stop the service, which leads to onDestroy.
			stopSelf();
			
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
