/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the most recently loaded or expanded playlist in a static field that callers read
 * through getCurrentPlaylist. Each step records its status both in a field and in
 * SharedPreferences, so other components can poll it with readStatus and the is* helpers without
 * binding to the service. Outcomes go out as broadcasts carrying a filename, playlist id or status
 * name. CANCEL is handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio340038_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrored into preferences by setStatus; broadcastError sends its name, and onDestroy reads
	 * it to leave a saving loader alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio340038_PlaylistManager() {
		super("Audio340038_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale age, missing file or IO error. On cancel the status
	 * is left unchanged; a failure sets ERROR_LOADING. A secondsOld of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long secondsOld) {
		Playlist result = null;
		// Stored in the field before load runs, so a CANCEL arriving mid-load can mark this loader
		// as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// A cancel returns null with the status untouched; onHandleIntent then sees
					// loader.isCancelled and sets CANCELLED_LOADING.
					if ( !loader.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				if (secondsOld > 0) {
					// Compared directly with secondsOld, which the LOAD handler fills from the
					// MAX_AGE_MILLISECS extra. Example: now 1000, timestamp 400 gives age 600,
					// which is stale for a limit of 500. A negative age, meaning a timestamp later
					// than now, is also stale.
					long ageOfPlaylist = now - loader.timestamp;
					if (ageOfPlaylist < 0 || ageOfPlaylist > secondsOld) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = loader.readPlaylist(this);		
		        setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 	
		}	
		return result;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance is
	 * running; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	result = PlaylistStatus.valueOf(statusName);
        }
        return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio340038_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail. Success
	 * returns early after the PLAYLIST_SAVED broadcast, and an IOException falls through to the
	 * same error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename) ) {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		// commit writes synchronously on the worker thread, so readStatus in another
        		// component sees the new value as soon as this returns.
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so every caller sets the status before calling this.
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Kill the loader or expander and then close the intent service.
		if ( this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day.
				final long oldness = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // 1 day
				
				// Load the playlist
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, oldness);
					// Checked after loadPlaylist returns; the expander test also catches a cancel
					// from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if ( result == null ) { // Broadcast failed to load message
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
							bcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(bcIntent);
						} else { // Broadcast loaded message
							if (result != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers can fetch it through
								// getCurrentPlaylist.
								currentPlaylist = result;
								bcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(bcIntent);
							}
						}
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Local snapshot, so a later write to the static field cannot change the source
				// during expansion.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String sourceId = source.id;
					final int filesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"); // May be null but we don't care yet
					// A null or empty filename turns off saving.
					final boolean saveAfterExpanding = (newFilename == null || "".equals(newFilename)) ? false : intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resource arrays are read, so a cancel that is already
					// pending skips the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
						return;
					} else {
						if (source != null) { // Expand the playlist, maybe save the result
							Resources res = this.getResources();
							if (res != null) {
								// Stored in the field before expand runs, so onStartCommand or
								// onDestroy can cancel it mid-expansion.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesArrayResId);
									String[] titles = res.getStringArray(titlesArrayResId);
									String[] descriptions = res.getStringArray(descriptionsArrayResId);
									String[] trackTypes = res.getStringArray(trackTypesArrayResId);
									result = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
										
					// Rechecked after expansion because a cancel may have arrived while expand was
					// running.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourceId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								bcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", result.id);
								this.sendBroadcast(bcIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, newFilename);
							}
						} else { // No result so send ERROR_EXPANDING message
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, sourceId);
						}
					}
				} else {
					// With no current playlist there is no id to report, so both extras are
					// omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.action.SAVE".equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
		        // Save the currently loaded playlist
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null, for example if nothing has loaded yet; savePlaylist
				// then sets ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled by onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as CANCEL arrives, instead of waiting behind queued
		// work, so the flags reach a load or expansion that is already running. The intent is
		// still passed to super, so it gets queued, and onHandleIntent ignores it.
		if ( intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340038.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if ( this.loader != null ) {
				// Cancel the loading thread by changing its state flag to CANCELLED.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( this.expander != null ) {
				// Cancel the expansion thread.
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
