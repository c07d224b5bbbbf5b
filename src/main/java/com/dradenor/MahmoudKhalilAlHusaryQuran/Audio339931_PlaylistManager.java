/*
 * Handles load, expand and save requests for a playlist, chosen by the intent action, on the
 * IntentService worker thread one at a time, and reports each outcome with a broadcast carrying
 * the file name, playlist ID or status. Every phase change goes through setStatus, which keeps it
 * in a field and writes it to private SharedPreferences, so the static status checks can query it
 * from other components. A loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests read, so EXPAND needs a prior successful LOAD or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand, which sets a volatile flag and cancels the current loader or
 * expander.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339931_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader loader;
    private volatile com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio339931_PlaylistManager() {
        super("Audio339931_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    /**
     * Returns a playlist only when the load succeeds and the file's timestamp is within
     * maxAgeMillis of the start time; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A maxAgeMillis of 0 or less turns off the age check. The loader is kept in
     * the field so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        long start;
        try {
        	start = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled load without an exception sets no status here, so the status stays
            // LOADING; a failed one sets ERROR_LOADING.
            if(!loader.isCancelled() && !loader.hasFailed()) {
                // A timestamp after the start gives a negative age, which also counts as stale.
                // Example: maxAge 1000 with a file written 1500 ms before the start gives age
                // 1500, so STALE.
                long age = start - loader.timestamp;
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if(!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch(FileNotFoundException ex) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only after an exception, so playlist is still null and newStatus is set.
        setStatus(newStatus);
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        // Reads the status last written by setStatus from the same preferences file, or UNKNOWN
        // when none is stored. valueOf throws IllegalArgumentException if the stored string is not
        // a constant name.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist, a null or empty name, or an IOException from the save all end in
	 * ERROR_SAVING and an error broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED with the
	 * file name and returns before the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, and onDestroy leaves a loader alone while the
            // status is SAVING.
            loader = new com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader(playlist);
            if(loader == null)
            	return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();            
				intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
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

    /**
     * commit writes synchronously, so a readStatus right after sees the new value. The argument
     * must not be null because its name is stored. The field copy is what broadcastError and the
     * not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedpreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Callers set the status first, because the broadcast always carries the current status name
     * so receivers can tell which failure or cancellation occurred. The file name and playlist ID
     * are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();            
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it reflects the last phase written even after this service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag = false;
        if(playliststatus != null)
            flag = playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag = false;
        if(playliststatus != null)
            flag = playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
        return flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled by setting its state directly, but not
        // while a save is in progress; a pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        
        String action = intent.getAction();
        if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the constant default applies; 0 or a negative value turns
            // off the staleness check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Cancellation is checked after the load returns and wins over a loaded playlist,
            // which is then dropped. An expander left cancelled by an earlier EXPAND also counts.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    // The playlist is stored statically before PLAYLIST_LOADED is sent, so
                    // receivers can fetch it with getCurrentPlaylist; the status stays FRESH.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;         
                    loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                }
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
            return;
        }
        
        if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.action.EXPAND".equals(action)) {
        	
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on this snapshot, so a setCurrentPlaylist during the run does not
            // change its input.
            Playlist tmpplaylist = currentPlaylist;
            if(tmpplaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = tmpplaylist.id;
            // A missing extra leaves an ID at 0, and getStringArray then throws
            // Resources.NotFoundException out of this method.
            int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            boolean flag = false;
            // A save is requested only for a non-empty name.
            if(fileName != null && !"".equals(fileName))
                flag = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if(cancelled) {
                // report once and stop here
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, tmpplaylist.id);
                return;
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander takes the snapshot's ID, title and metadata, then builds the
                    // playlist from the four arrays read from resources. It is kept in the field
                    // so a CANCEL can stop it.
                    expander = new com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander(tmpplaylist.id, tmpplaylist.title);
                    if (expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.description = tmpplaylist.description;
                        expander.image = tmpplaylist.image;
                        expander.author = tmpplaylist.author;
                        expander.extras = tmpplaylist.extras;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Checked after expansion, so a CANCEL that arrives mid-expand discards the result.
            if (cancelled || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
            	// EXPANDED is set before the broadcast; a following save overwrites it with SAVING
            	// and then SAVED or ERROR_SAVING.
            	setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(expandedIntent);
                }
                if(flag)
                	savePlaylist(playlist, fileName);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } else
        {
            if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set before savePlaylist runs, so isSavingOrExpanding and onDestroy see
                // it. A null current playlist then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio339931_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
                return;
            }
            if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker thread
        // is still busy with an earlier request. stopSelf stops the service, and onDestroy then
        // also cancels any pending work.
        if(intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339931.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            cancelled = true;
            if(loader != null)
                loader.state = com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
