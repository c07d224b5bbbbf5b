package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
//
//	Class:		Audio340002_PlaylistManager
//	Extends:	IntentService
//
//	- Loads a playlist in a background thread
//	- Expands a playlist from resource arrays
//	- Saves a playlist from a background thread
//

public class Audio340002_PlaylistManager extends IntentService
{

	////////////////////////////////////////////////////////////////////////////////
	//
	//	CONSTANTS
	//

	/*
	 *	Action strings:
	 */
	public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.action.CANCEL";

	/*
	 *	Broadcast strings:
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager.broadcast.ERROR";

	/*
	 *	Extra strings for intents:
	 */
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 *	Shared preferences names:
	 */
	public static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340002.PlaylistManager";

	////////////////////////////////////////////////////////////////////////////////
	//
	//	MEMBERS
	//

	private static Playlist currentPlaylist;													//	Current playlist
	/**
	 * Volatile because the worker thread writes this while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;			//	Status of current playlist
	private volatile PlaylistLoader loader;														//	Playlist loader
	private volatile PlaylistExpander expander;													//	Playlist expander
	private volatile boolean cancelled;															//	Cancelled?

	////////////////////////////////////////////////////////////////////////////////
	//
	//	METHODS
	//

	////////////////////////////////////////////////////////////////////////////////
	//
	//	Static Getters
	//

	static Playlist getCurrentPlaylist()								{ return currentPlaylist; }

	/**
	 * Reads the persisted status, so callers can query it without a service instance. Returns
	 * UNKNOWN when no status was ever written. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( (prefs != null) && prefs.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	//	Static Setters
	//

	static void setCurrentPlaylist( Playlist playlist )					{ currentPlaylist = playlist; }

	////////////////////////////////////////////////////////////////////////////////
	//
	//	Private Setters
	//

	private void setStatus( PlaylistStatus newStatus )
	{
		// The in-memory status is set before it is persisted. commit() writes synchronously, so
		// readStatus sees the new value once this returns.
		status = newStatus;

		//	Write the current status to shared preferences
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	//	Private methods
	//

	//	----------------------------------------------------------------------------
	//	Loads a playlist from a file, provided the file is no older than maxAgeMillisecs
	//

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before reading, so the age is measured from when this request
				// started.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				// On cancel or stop no status is set, so it stays LOADING and null is returned.
				// The caller checks the cancel flags. A failed load sets ERROR_LOADING.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					//	Cancelled or stopped
					if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
				else {
					long deltaMillisecs = now - loader.timestamp;
					// && binds tighter than ||: a maxAge of zero or less disables the age check.
					// Otherwise a file modified in the future (negative delta) counts as STALE.
					// With the default 86,400,000 ms, a file 23 hours old is FRESH and one 25
					// hours old is STALE.
					if ( (maxAgeMillisecs <= 0) || (deltaMillisecs >= 0) && (deltaMillisecs <= maxAgeMillisecs) ) {
						playlist = loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	//	----------------------------------------------------------------------------
	//	Saves a playlist to a file
	//

	private void savePlaylist( Playlist intent, String filename )
	{
		//	Save the playlist
		if ( (intent != null) && (filename != null) && (!"".equals( filename )) ) {
			setStatus( PlaylistStatus.SAVING );
			// A null playlist or a null or empty filename skips straight to the error path below.
			loader = new PlaylistLoader( intent );
			if ( loader != null ) {
				try {
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
					// The early return keeps the ERROR_SAVING path below for failures only: a
					// rejected argument or a write IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	//	----------------------------------------------------------------------------
	//	Broadcasts an error status.
	//  Either filename or playlistId may be null, depending on which is
	//  appropriate to the current status.
	//

	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is read at call time, so callers must call setStatus before this.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( broadcastIntent );
	}

	//	----------------------------------------------------------------------------
	//	Returns true if status is EXPANDING
	//

	static boolean isExpanding( ContextWrapper cw )						{ return readStatus( cw ) == PlaylistStatus.EXPANDING; }

	//	----------------------------------------------------------------------------
	//	Returns true if status is LOADING or EXPANDING
	//

	static boolean isLoading( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus( cw );
		// EXPANDING counts as both loading and saving, so an expand reports busy to either check.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	//	----------------------------------------------------------------------------
	//	Returns true if status is SAVING or EXPANDING
	//

	static boolean isSaving( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus( cw );
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	//	Lifecycle callbacks
	//

	/** An IntentService must always have a constructor that calls the super constructor */
	public Audio340002_PlaylistManager ()
		{ super( "Audio340002_PlaylistManager" ); }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/** Called when the service is being destroyed */
	@Override
	public void onDestroy()
	{
		//	Shutdown the loader or expander if currently running
		if ( status != PlaylistStatus.SAVING ) {
			// The loader is not cancelled while SAVING, so an in-progress write is allowed to
			// finish.
			if ( loader != null ) {
				boolean isCancellable = loader.isPending() || loader.isRunning();
				if ( isCancellable ) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if ( (expander != null) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	//	IntentService overrides
	//

	//	----------------------------------------------------------------------------
	//	This method is invoked on the worker thread with a request to process.
	//	Only one Intent is processed at a time, but the processing happens on a
	//	worker thread that runs independently from other application logic. So,
	//	if this code takes a long time, it will hold up other requests to the same
	//	IntentService, but it will not hold up anything else. When all requests
	//	have been handled, the IntentService stops itself, so you should not call
	//	stopSelf().
	//

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null ) {
			// Requests run one at a time on the worker thread. A cancel queued here would only
			// arrive after the current job, so it takes effect in onStartCommand instead.
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int before
				// being widened to long.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
				if ( (filename != null) && (!"".equals( filename )) ) {
					Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if ( cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return;
					}
					else if ( playlist != null ) {
						//	Success: broadcast a load event
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced only on a successful load, and before
							// the broadcast so receivers can read it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );
						}
						return;
					}
					else {
						//	Not loaded: broadcast the current status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcastIntent );
						return;
					}
				}
				// Reached only when the filename extra is null or empty.
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Takes a local copy so the playlist being expanded cannot change if
				// setCurrentPlaylist is called meanwhile.
				Playlist intentPlaylist = currentPlaylist;
				if ( intentPlaylist != null ) {
					String playlistId = intentPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four resource ids are required. The default 0 is not a valid resource
					// id, so getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null or empty filename turns saving after expanding off.
					boolean saveAfterExpanding = (filename != null) && (!"".equals( filename )) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					//	Handle the case where the user cancelled before we even tried to expand
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, intentPlaylist.id );
						return;
					}
					else if ( intentPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							expander = new PlaylistExpander( intentPlaylist.id, intentPlaylist.title );
							if ( expander != null) {
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypeInts = res.getStringArray( trackTypesResId );
								expander.author = intentPlaylist.author;
								expander.image = intentPlaylist.image;
								expander.description = intentPlaylist.description;
								expander.category = intentPlaylist.category;
								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypeInts ).build();
							}
						}
					}
					//	Handle the case where the expander was cancelled, but not before we
					//	had expanded the playlist, or the cancel came before the expander existed
					if ( cancelled || (expander != null) && (expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						//	Success: broadcast an PLAYLIST_EXPANDED event
						if ( expandedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced before the broadcast so receivers see
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							sendBroadcast( broadcastIntent );
						}
						//	Save the expanded playlist if requested
						if ( saveAfterExpanding ) {
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				return;
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whichever playlist the most recent successful load or expand left in
				// currentPlaylist.
				savePlaylist( currentPlaylist, filename );
				return;
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				//	Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives: sets the cancelled flag,
	 * cancels the loader and expander, and stops the service.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as soon as the intent arrives, ahead of any queued work. The
		// cancel intent is still passed to super, so it is also queued and then ignored by
		// onHandleIntent.
		if ( intent != null ) {
			if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever is still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
