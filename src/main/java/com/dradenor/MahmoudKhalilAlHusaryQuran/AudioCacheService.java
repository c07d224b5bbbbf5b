/*
 * Runs a background Android service that owns an in-memory audio cache map, answers PlaylistLoader
 * queries by delegating to it, and drives separate worker services to download, save, load and
 * delete files. Requests arrive as startService actions or as direct calls on the bound instance.
 * The work is handed to FileDownloader, AudioCacheSaver or AudioCacheLoader by intent, and their
 * result broadcasts come back to three inner receivers registered in onCreate. Those receivers
 * update item states in the map, and a listener on the map turns each state change into a
 * STATUS_CHANGE broadcast plus a call to any bound listener. Switching cache files is sequenced:
 * queueLoad saves the current file first and loads the pending one only after the saver reports
 * back.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Each receiver field is created and registered once in onCreate, and unregistered and nulled
     * in onDestroy; a null field means that channel is not listening.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private boolean saving;
    /**
     * Name of the file whose save is in flight, or empty; saveCache drops a second request for the
     * same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;

    private boolean loading;
    /**
     * Name of the file whose load is in flight, or empty; it plays the same duplicate-filter and
     * broadcast-matching role for loads as savingFileName does for saves.
     */
    private String loadingFileName;

    /**
     * Name of the file the current map was loaded from; it stays empty until a LOADED broadcast
     * matching loadingFileName arrives, and while empty queueLoad loads directly instead of saving
     * first.
     */
    private String loadedFileName = "";
    /**
     * File to load once the running save finishes; set by queueLoad and consumed by any of the
     * three saver outcomes.
     */
    private String pendingFileName = "";

    /**
     * Starts as a fresh map, is replaced by each successfully loaded map, and becomes null in
     * onDestroy, which is why every delegating method checks it for null.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra. The cast requires cache to be
     * an AudioCacheMap. A request for the name already being saved is dropped until a saver
     * broadcast or onCreate/onDestroy clears savingFileName, while a different name replaces it,
     * so broadcasts for the earlier one are ignored afterwards.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    private CacheListener listener;

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later the receiver is registered as not exported, so only broadcasts sent
        // from within the app reach it; older versions use the two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands back a binder that wraps this instance, so clients call the public methods
        // directly instead of going through intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getItemState(String fromUri) {
        if (cache != null) {
            return cache.getItemState(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemUrl(String fromUri) {
        if (cache != null) {
            return cache.getItemUrl(fromUri);
        }
        return "";
    }

    @Override
    public final String generateItemPath(String fromUri) {
        if (cache != null) {
            return cache.generateItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        // This listener is not given to the map itself; the relay listener installed on the map in
        // onCreate and after each load calls it after broadcasting the status change.
        this.listener = cacheListener;
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressState(String fromUri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemProgressState(fromUri, progress, state);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemState(fromUri, state);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setItemSaved(fromUri, saved);
        }
    }

    /**
     * Returns true when the item is already usable or a download was started, and false for a null
     * or empty URI, a null map, or caching turned off. A cached entry whose file is missing on
     * disk falls through to a fresh download: with overwrite false, isCached true and no file, the
     * item goes to QUEUED and FileDownloader is started.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getItemPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // Setting READY fires the map's listener, so a STATUS_CHANGE broadcast goes
                    // out before ALREADY_IN_CACHE.
                    cache.setItemState(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH", toPath);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                cache.setItemState(fromUri, CacheItem.CacheState.QUEUED);
                File fileDir = new File(cache.getCacheDirPath());
                // The cache directory is created before the path is generated so the downloader
                // can write into it; mkdirs does nothing if it already exists.
                fileDir.mkdirs();
                String path = cache.generateItemPath(fromUri);
                // The generated path is stored on the item first and then read back for the
                // TO_PATH extra, so the map and the downloader agree on where the file goes.
                cache.setItemPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always false toward the downloader, whatever the caller passed; the
                // caller's overwrite flag only decides whether the cached-file shortcut above is
                // skipped.
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic error with an empty FILE extra and no message; used when a load or save
     * fails and when the downloader reports an error without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Reports the state by its enum name, so receivers compare strings such as "READY" rather than
     * ordinals.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATUS", state.name());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file unless that file is already loading. The map is
     * not replaced here; that happens only when the loader's LOADED broadcast for this same name
     * comes back.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // A direct load of the pending file makes the pending entry redundant, so it is
                // cleared to stop a later save outcome from loading it again.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Expects a non-null name; an empty name is ignored. With nothing loaded yet, the file loads
     * at once. With a different file loaded, the current one is saved and the new name waits in
     * pendingFileName. Asking for the loaded file again only clears any pending switch.
     */
    public final void queueLoad(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!filename.equals(loadedFileName)) {
                    // save the current cache first; the pending one is loaded once saving ends
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL request; QUEUED and all other states are
     * left untouched. The item's state changes later, when the downloader's CANCELLED broadcast
     * reaches the receiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getItemState(fromUri);
            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is on and the item is cached, even before the deletion
     * finishes and even if the stored path is empty, in which case nothing is done. A recorded
     * file that no longer exists is just marked unsaved and READY at once, with no DELETED
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cache.isCached(fromUri)) {
                    final String toPath = cache.getItemPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The callback can run after the service is destroyed, so it checks
                            // the map for null before touching item state; the broadcast is sent
                            // either way.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    Intent intent;
                                    if (success) {
                                        if (cache != null) {
                                            cache.setItemSaved(fromUri, false);
                                            cache.setItemState(fromUri, CacheItem.CacheState.READY);
                                        }
                                        intent = new Intent();
                                        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH", toPath);
                                    }
                                    else {
                                        // The failure message is the unable_to_delete_file string
                                        // resource formatted with the file path.
                                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                        intent = new Intent();
                                        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE", errorMessage);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILE", fromUri);
                                    }
                                    sendBroadcast(intent);
                                }
                            });
                            task.execute(toPath);
                        }
                        else {
                            cache.setItemSaved(fromUri, false);
                            cache.setItemState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by both the loader and saver receivers, so the FILENAME extra can name a cache file
     * from either operation.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // A map equal to the shared EMPTY instance is swapped for a fresh one, so the relay
        // listener below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every item state change on the map becomes a STATUS_CHANGE broadcast first and then a
        // call to the bound listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onItemStateChanged(String uri, CacheItem.CacheState state) {
                broadcastStatus(uri, state);
                if (listener != null) {
                    listener.onItemStateChanged(uri, state);
                }
            }
        });

        if (downloaderReceiver == null) {
            // The downloader's four result actions all go to one receiver, which tells them apart
            // by action.
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when a new receiver is registered, so no save
                // request from before registration can be matched.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is nulled, so none of them can run against a null
        // map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final save stops saveCache from dropping it as a
            // duplicate of a save still in flight.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Writes the current map back to the file it came from; when nothing was loaded, the empty
        // name makes saveCache do nothing.
        saveCache(loadedFileName);
        if (cache != null) {
            // The listener is detached so the map, which may still be held by a running saver or a
            // pending delete callback, no longer calls into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is expected to carry an action; each known action maps to one method, and an
        // unknown action is ignored.
        final String action = intent.getAction();
        if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.START")) {
            // no action needed
        } else if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to the same default cache file name for
                // both saving and loading.
                fileName = "com.dradenor.MahmoudKhalilAlHusaryQuran_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dradenor.MahmoudKhalilAlHusaryQuran_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.SET_ITEM")) {
            // no action needed
        } else if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
            downloadFile(fromUri, overwrite, autoplay);
        } else if (action.equals("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Not sticky: if the system kills the service, it is not restarted without a new start
        // request.
        return START_NOT_STICKY;
    }

    /**
     * Accepts loader results only for the name in loadingFileName, so a result for a superseded
     * load does nothing; each outcome clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced by the one the loader parceled back, so item
                    // states and paths held before are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The relay listener is attached to the newly loaded map so its state changes
                    // reach broadcastStatus and the bound listener just like the map created in
                    // onCreate.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onItemStateChanged(String uri, CacheItem.CacheState state) {
                            broadcastStatus(uri, state);
                            if (listener != null) {
                                listener.onItemStateChanged(uri, state);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Applies downloader progress only to URIs the current map still holds. A download for an item
     * that is gone, for example after loading another cache file, is ignored, and no AudioCache
     * broadcast is re-sent for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The DOWNLOADING branch does not return, but the checks below compare against other
            // actions, so none of them match.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH");
                        cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH", toPath);
                        sendBroadcast(downloading);
                    }
                }
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH");
                        // The item is marked saved before its state changes, so a listener
                        // reacting to DOWNLOADED already sees it as saved.
                        cache.setItemSaved(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TO_PATH", toPath);
                        downloaded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloaded);
                    }
                }
                // The autoplay flag travels from downloadFile through the downloader and back, so
                // the receiver of DOWNLOADED can decide whether to start playback.
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // Only the state changes here; the state change itself produces the
                        // STATUS_CHANGE broadcast, and no separate CANCELLED broadcast is sent.
                        cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemState(fromUri, CacheItem.CacheState.ERROR);
                        // When the downloader supplies a message, it goes out under the
                        // ERROR_MESSAGE extra with the URI as FILE. Without one, the generic
                        // error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILE", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome for the current savingFileName (saved, cancelled or error) clears the
     * saving state and then starts any pending load. A file switch requested through queueLoad
     * therefore goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent saved = new Intent();
                    saved.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
                    sendBroadcast(saved);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
