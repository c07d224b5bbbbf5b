/*
 * Runs playlist work on the background thread that IntentService provides: LOAD reads a saved
 * playlist, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file, with each outcome announced by a broadcast intent. The static
 * currentPlaylist links these steps: LOAD and EXPAND replace it on success, EXPAND reads it as its
 * starting point, and SAVE writes it, so an EXPAND or SAVE needs an earlier successful LOAD or a
 * call to setCurrentPlaylist. Each step goes through setStatus, which also saves the status to
 * shared preferences so that the static isLoading-style checks can read it from other components.
 * CANCEL is handled in onStartCommand on the main thread. It sets flags on the running loader or
 * expander, and the worker checks those flags after each long step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({ "deprecation" })
public class Audio339972_PlaylistManager extends IntentService {

	// Name of the preferences file; the status is stored there under the key on the next line as
	// the enum constant's name() string.
	private static final String sharedPrefsKey = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager";
	private static final String statusSharedPref = "STATUS";
	
	// Playlist last loaded or expanded, shared with the UI.
	private static Playlist currentPlaylist;	
	
	// Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	// broadcastError sends its value, so it must be set before any error is broadcast.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Kept in fields so that onDestroy and onStartCommand can cancel
	// the running operations.
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	// Set by CANCEL in onStartCommand and checked between the steps of LOAD and EXPAND; SAVE does
	// not read it.
	private volatile boolean cancelled;	
	
	public Audio339972_PlaylistManager() {
		// The string becomes the name of the worker thread that runs onHandleIntent.
		super("Audio339972_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Returns null if the playlist couldn't be loaded or is older than maxAgeMillis.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load so the age is measured from when this call started, not from
				// when reading finished.
				long startMillis = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (storage.isCancelled() || storage.hasFailed()) {
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// A non-positive maxAgeMillis accepts a playlist of any age.
				long ageMillis = startMillis - storage.timestamp;
				if (maxAgeMillis > 0) {
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// The playlist is read only after the age check passes, so a stale file is never
				// parsed.
				playlist = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	// Returns UNKNOWN until setStatus has stored a value; because setStatus stores status.name(),
	// the stored string always parses back with valueOf.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(sharedPrefsKey, MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusSharedPref)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(	
						statusSharedPref,
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// A null playlist (for example SAVE with no current playlist), a null or empty filename, or an
	// IOException all end at ERROR_SAVING plus an error broadcast; only a successful save sends
	// PLAYLIST_SAVED with the filename.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set before the loader is created so that onDestroy, which skips cancelling while
			// SAVING, leaves this write alone.
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	// Remembers the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(sharedPrefsKey, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusSharedPref, status.name());
				// commit writes synchronously on this worker thread, so the new status is stored
				// before the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	// Attaches the status field as it stands, so every caller sets the failing status first; the
	// filename and playlist id extras are added only when non-null.
	private void broadcastError(
			String filename,
			String playlistId
	) {
		Intent intent = new Intent();
		intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
				status.name()
			);
		if (filename != null) {
			intent.putExtra(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status  = readStatus(context);
		// EXPANDING counts as loading here as well as in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status  = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Saving is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so an empty filename moves the status from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
								
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// When the extra is missing the limit is 86400000 ms; passing zero or a negative
				// value makes loadPlaylist skip the age check.
				final long maxAgeMillis = intent.getLongExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L // one day
						);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(
						filename,
						maxAgeMillis
						);

				// Checked after loadPlaylist returns because a CANCEL can arrive from the main
				// thread during the load; it takes priority over the null-playlist case so
				// cancellation is reported as CANCELLED_LOADING.
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				
				
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced only on success; a failed or stale load leaves the previous
						// current playlist in place.
						currentPlaylist = playlist;
						
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//
				// Expand the current playlist with the resource arrays named in the intent
				//
				
				Playlist current = currentPlaylist;
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one there is nothing to extend.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;		
				}
				
				// Captured before expanding so the cancel and error broadcasts further down can
				// still name the source playlist.
				String playlistId = current.id;
				
				// The four ids default to 0 when the extra is absent; each must name a
				// string-array resource because all four are passed to getStringArray.
				int filesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
						0
					);
				int titlesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
				int descriptionsResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
				int trackTypesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
				String filename = intent.getStringExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
					);
				// A null or empty filename turns off saving.
				boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
					));
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and title, and the
						// four fields copied below carry its remaining metadata into the expanded
						// playlist.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = current.description;
		        			expander.source = current.source;
		        			expander.category = current.category;
		        			expander.image = current.image;
		        			
		        			// expand takes the four parallel arrays, and build() on its result
		        			// produces the playlist that replaces the current one.
		        			playlist = expander
		        					.expand(
			        						urls,
			        						titles,
			        						descriptions,
			        						trackTypes
		        						)
		        					.build();
						}
					}
				}
				
				// Checked again after expanding, so a CANCEL that arrived during expansion drops
				// the result instead of installing it.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Installed before the optional save so that savePlaylist and any later
						// SAVE action both work with the expanded playlist.
						currentPlaylist = playlist;
						
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}
					
					// savePlaylist then moves the stored status from EXPANDED to SAVING and then
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				//
				// Save the current playlist to filename
				//
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and handles a null current playlist or an empty
				// filename by reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();	        
			// onStartCommand runs on the main thread as soon as the intent is delivered, while
			// onHandleIntent may still be busy with an earlier intent on the worker thread.
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339972.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here rather than in the work queue, so that it
				// reaches the operation that is currently running.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
        }
        
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }	
}
