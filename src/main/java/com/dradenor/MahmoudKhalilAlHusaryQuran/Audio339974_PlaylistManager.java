package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving Playlists. A background service, this takes as Intents
 * actions to load (read), expand (from TOC to playlist) and save a Playlist. It returns a resulting
 * Playlist (or error) as a Broadcast Intent.
 *
 * Handled actions:
 * * com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.CANCEL
 * * com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.EXPAND
 * * com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.LOAD
 * * com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.SAVE
 */
public class Audio339974_PlaylistManager extends IntentService{

	/** Intent namespace, extras and actions */
	private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The SharedPreferences file that holds the "STATUS" key. It is read back by getStatus from
	 * any Context, so the status outlives this service instance.
	 */
	private static final String PREFS_FILE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager";

	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, the maximum age LOAD uses when the caller gives no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_TIMEOUT_MILLISECS = 86400000L; // 24 hours
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//Static, so the playlist can be stored and passed between calls
	private static Playlist currentPlaylist;

	//Instance data members for getting statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Constructor */
	public Audio339974_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio339974_PlaylistManager");
	} //End: constructor

	/**
	 * A Playlist is never put into an Intent. Receivers of the LOADED and EXPANDED broadcasts
	 * fetch it from here.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist (saved to disk) from the specified filename. Only loads it if it is less
	 * than or equal to maxAgeMillisecs milliseconds old. If the file doesn't exist or can't be
	 * loaded, this method sets the status accordingly and returns null. It does not throw an
	 * exception.
	 *
	 * @param filename of file to load
	 * @param maxAgeMillisecs maximum age; 0 or less means any age
	 * @return a Playlist if it was able to load it or null if it was not able to load it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist returnPlaylist = null;
		//Get the loader ready
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				//Try to load the cached copy from the store
				playlistLoader.load(this, filename);
        		// If the loader was cancelled, no status is set here and null is
        		// returned. The status stays whatever the caller set, such as LOADING.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { //If not cancelled and no error...
        			// Example: timestamp 1000 and now 5000 give an age of 4000 ms, which is FRESH
        			// under the 86400000 default.
        			final long age = now - playlistLoader.timestamp;
            		// A negative age (a timestamp later than now) counts as STALE unless
            		// maxAgeMillisecs is 0 or less.
            		if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
            			returnPlaylist = playlistLoader.readPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            		} //End: if max age isn't set (< 1) or it's valid (>= 0 and <= max age)
            		else { //Exists, but too old -- set status to stale...
            			setStatus(PlaylistStatus.STALE);
            		}
        		} else if (playlistLoader.hasFailed()) { //Failed without an exception
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
			} //End: try
			catch (FileNotFoundException fileNotFoundEx) {
				//No file -- set status
				setStatus(PlaylistStatus.NOT_FOUND);
			} //End: catch FileNotFoundException
			catch (IOException ioex) { //Unable to read the file
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} //End: catch IOException
		} //End: if the loader is ready to run
		//Return the playlist to the caller
		return returnPlaylist;
	} //End: loadPlaylist

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename and an empty filename are all refused before any file
		// access.
		if (playlist == null || filename == null || "".equals(filename)) {
			//Couldn't save it -- send out a broadcast and set status error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} //End: if we don't have the stuff we need to save
		else { //We have what we need -- set status and try to save
			setStatus(PlaylistStatus.SAVING);
			// A new loader replaces the field so that onDestroy and CANCEL act on the one doing
			// this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// SAVED is broadcast only after save returns. An IOException gives
					// ERROR_SAVING and an error broadcast instead.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//Send out a broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} //End: try to save it
				catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} //End: catch IOException
			} //End: if the playlistLoader is ready to save it
		} //End: if we were ready to actually save it
	} //End: savePlaylist

	/**
	 * Sets the status -- instance data member and SharedPreferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		//Set the data member...
		status = newStatus;
		//Set the preference...
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored by enum name. Renaming a PlaylistStatus constant makes
				// valueOf in getStatus throw on an old stored value.
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus from another component sees the new
				// value once this returns.
				editor.commit();
			}
		} //End: if we have prefs
	} //End: setStatus

	/**
	 * Broadcasts an error message (intent).
	 *
	 * @param filename -- filename (for load or save) or null. Optional.
	 * @param playlistId -- Playlist ID (for expand) or null. Optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		//Send out a broadcast, plus include any extras
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//Include the status
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		//Add filename and/or playlist ID if either one is present
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	} //End: broadcastError



	/**
	 * Convenience method: Returns true if we're currently expanding, false otherwise.
	 *
	 * @param contextWrapper -- the Context
	 * @return true if we're expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean returnValue = false;
		// This reads the persisted status, not the instance field, so it works from an Activity or
		// when the service is not running.
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		} //End: if we're pretty sure
		return returnValue;
	} //End: isExpanding


	/**
	 * Convenience method: Returns true if we're currently loading or expanding, false otherwise.
	 *
	 * @param contextWrapper -- the Context, like a service
	 * @return true if we're loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean returnValue = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		} //End: if we're pretty sure
		return returnValue;
	} //End: isLoadingOrExpanding

	/**
	 * Convenience method: Returns true if we're currently saving or expanding, false otherwise.
	 *
	 * @param contextWrapper -- the Context
	 * @return true if we're saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean returnValue = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		} //End: if we're pretty sure
		return returnValue;
	} //End: isSavingOrExpanding

	/**
	 * Returns the status retrieved from preferences storage.
	 *
	 * @param contextWrapper needed to load SharedPreferences. Can be the
	 *        Service, Application or an Activity.
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		//Try to load it out of preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		// With no stored "STATUS" key the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} //End: if prefs not null and contains status
		//Return it
		return status;
	} //End: getStatus

	/**
	 * Sets the current Playlist. This is a "global" -- an Activity and a service or other Activity
	 * can both use this to talk with each other.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// This is a process-wide static. Whoever sets it last wins, including this service after
		// LOAD or EXPAND.
		currentPlaylist = playlist;
	} //End: setCurrentPlaylist


	@Override
	public void onCreate() {
		super.onCreate();
	} //End: onCreate

	@Override
	public void onDestroy() {
		//If we're not writing to the file system, stop the loader...
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Setting state to CANCELLING is the only stop signal this class gives the loader.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		//...and stop the expander in any case
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		//Finally, call super
		super.onDestroy();
	} //End: onDestroy

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//Load action, to load an existing Playlist
				//Set the status
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less accepts a saved file of any age (see loadPlaylist).
				final long expires = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TIMEOUT_MILLISECS);
				//Try to load it
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, expires);
					//If we've been cancelled, bail out and leave
					//Same if the loader has been cancelled, or the expander has been
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} //End: if we've been cancelled
					else if (playlist != null) { //If we loaded it, save it and return it
						//Broadcast an intent for this playlist...
						if (playlist != null) {
							//Build an Intent for the broadcast...
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Save the playlist locally (because we can't pass it back and forth this way!)
							currentPlaylist = playlist;
							//Put the filename so it can be verified at the receiever (optional)
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							//Send the broadcast...
							sendBroadcast(broadcastIntent);
						}
					} //End: if we successfully loaded it
					else { //Couldn't load it -- send out a NOT_LOADED intent
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//Include the status
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						//Add the filename
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} //End: if we didn't load it
				} //End: if we have the filename
				else { //Didn't have all the stuff we needed to load it...
					//Couldn't load it -- send out a broadcast and set status
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} //End: if we don't have filename
			} //End: load action
			else if (ACTION_EXPAND.equals(action)) {
				//Expand a playlist (expand the TOC into track listings and save/return it)
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever a prior LOAD or setCurrentPlaylist left in
				// currentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The source id is captured so that error broadcasts name the TOC playlist,
					// not the expanded one.
					final String legacyPlaylistId = playlist.id;
					// Missing resource-id extras become 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A save is only asked for with a non-empty filename.
					if (filename != null && !"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						//Cancelled before we started -- report it
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} //End: if we're cancelled
					else {
		        		if (playlist != null) {
		        			//Get resources
		        			final Resources resources = this.getResources();
		        			if (resources != null) {
		        				//Expand the TOC into a playlist
		        				playlistExpander = new Playlist.PlaylistExpander(playlist.id,
		        					playlist.title);
		        				if (playlistExpander != null) {
			        				//Load the resources
			        				final String[] filenames = resources.getStringArray(filesResId);
			        				final String[] titles = resources.getStringArray(titlesResId);
			        				final String[] descriptions = resources.getStringArray(descriptionsResId);
	        						final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        				//Expand them
			        				playlistExpander.author = playlist.author;
			        				playlistExpander.category = playlist.category;
			        				playlistExpander.description = playlist.description;
			        				playlistExpander.image = playlist.image;
		        					expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
		        				} //End: if we have an expander
		        			} //End: if we have resources
		        		} //End: if we have a loaded playlist
		        	} //End: if we're not cancelled
					// Returning here also skips the save, so a cancelled expansion never writes a
					// file.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
    					//The expander was cancelled -- send a CANCELLED_EXPANDING status and quit
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, legacyPlaylistId);
    					return;
    				} //End: if we've just cancelled out of the expander
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							//Send a broadcast out for the expanded playlist
							//Build an Intent for the broadcast...
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Save the playlist locally (because we can't pass it back and forth this way!)
							currentPlaylist = expandedPlaylist;
							//Put the playlist ID so it can be verified at the receiever (optional)
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							//Send the broadcast...
							sendBroadcast(broadcastIntent);
						}
						//Now, if we're supposed to save this, do that...
						if (save) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED first and then SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						} //End: if we're supposed to save
					} //End: if we were able to expand the playlist
					else { //(expandedPlaylist == null)
						//Couldn't expand the playlist -- set status and report it
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, legacyPlaylistId);
					} //End: else expandedPlaylist == null
				} //End: try to expand the TOC into playlist
				else { //No playlist...
					//Couldn't expand -- set status and report it
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} //End: no playlist
			} //End: if it's the expand action
			else if (ACTION_SAVE.equals(action)) {
				//Save the (global) currentPlaylist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever currentPlaylist holds now. A null playlist produces
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} //End: if it's the save action
			else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand
			} //End: if it's the cancel action
		} //End: if the intent is not null
	} //End: onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread. Queued for onHandleIntent, it would run
			// only after the current work finished.
			if (ACTION_CANCEL.equals(action)) {
				//Cancel (from PendingIntent)
				cancelled = true;
				if (playlistLoader != null) {
					//Tell the loader to stop
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} //End: if we got a loader
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the expander again. The intent still
				// goes to super below and is queued, and onHandleIntent ignores it.
				stopSelf();
			} //End: if it's cancel (inside case)
		} //End: if intent != null (outside case)
		return super.onStartCommand(intent, flags, startId);
	} //End: onStartCommand

} //End: class Audio339974_PlaylistManager
