package did.chicapps.tercercielo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOperations {

    // Number of downloads currently active
    private int activeDownloads;
    // NotificationManager instance
    private NotificationManager notificationManager;
    // Foreground notification builder
    private NotificationCompat.Builder notificationBuilder;
    // LocalBroadcastManager instance
    LocalBroadcastManager broadcastManager;

    // The URLs being downloaded
    private Set<String> pendingUrls;

    static int getDefaultCacheSize() {
        // This value is passed as the first constructor argument of every AudioCacheMap created
        // here.
        return 1024;
    }

    // Keep track of currently active downloads using a foreground notification
    private void showForegroundNotification(Notification notification) {
        // Each call counts one download until a completion, cancel or error handler, or
        // hideForegroundNotification for a download that did not start, decrements the count.
        // Repeated startForeground calls with the same id reuse one notification.
        activeDownloads++;

        // Enable foreground mode
        startForeground(R.id.audio_download_notification, notification);
    }

    // Uncount a download that did not start, and leave foreground mode when none is left
    private void hideForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    // Register a permanent cache map for file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty names are ignored. A null cache unregisters the name. ConcurrentHashMap
     * rejects null keys and values, and the checks keep them out. The registry is static, so it is
     * shared by all instances and outlives this service.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    // Mark a cache/saved state as missing
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // One private preferences file is used, with one flag per name. For example,
            // "cache.dat" is stored as key "notfound_cache.dat" = true.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Local name of file currently being saved
    private String savingFileName;
    // Start saving the cache with name filename
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // Don't save the same file multiple times
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    intent.putExtra("did.chicapps.tercercielo.extra.FILENAME", filename);

                    // Only the file name travels in the intent. The map is published in the static
                    // registry under that name before the saver starts.
                    registerCache(filename, map);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // Fetch the map for filename
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(filename);
                }
            }
        }
        return null;
    }

    // Broadcast an already in cache message
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.tercercielo.extra.FROM_URI", key);
        broadcastIntent.putExtra("did.chicapps.tercercielo.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean isSaveNeeded() {
        // Both times start at 0, so nothing counts as changed until a status change arrives. After
        // a successful save the flag stays false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    String currentFileName = "";
    private String loadingFileName;
    private String queuedLoadFileName = "";
    // Save the current cache
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            // currentFileName starts as "", and startSaver ignores empty names, so nothing is
            // saved before a cache has been switched to.
            startSaver(currentFileName, cache);
        }
    }
    final void saveFile(String filename) {
        startSaver(filename, cache);
    }

    // Build the download service notification
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. setContentText and setProgress change it in
        // place, so values carry over between builds; for example, an earlier progress bar stays
        // when download() resets only the text.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Can't be swiped away
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // Mark a url as being downloaded
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    // Listener for cache delete operations
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This field must stay declared below deleteListener, because field initializers run in
     * textual order and an earlier position would pass a null listener. The map made here has no
     * statusListener until onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Mark the cache as changed
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the change
            Intent intent = new Intent();

            intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("did.chicapps.tercercielo.extra.STATUS", status.name());
            intent.putExtra("did.chicapps.tercercielo.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };
    private StatusListener externalListener;
    private long lastChangeTime; // Time the cache object last changed
    private long lastSaveTime; // Time of last cache save
    // Mark a change to the current cache
    public final void setItemStatus(String uri, CacheItem.Status status) {
        // After onDestroy sets cache to null, these setters do nothing.
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }
    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }
    public final void setItemPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setCached(uri, pinned);
        }
    }

    // Broadcast a downloaded message
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.tercercielo.extra.FROM_URI", uri);
        broadcastIntent.putExtra("did.chicapps.tercercielo.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Switch to the named cache, optionally merging the previous one into it
    final void switchCache(String fileName, boolean broadcastChange) {
        AudioCacheMap map = getCacheMap(fileName);
        // When no map is registered under this name, an empty one is registered and made current
        // at once, and a background load is started. When the loader reports LOADED for the
        // current name, switchCache runs again with broadcastChange true and takes the map from
        // the registry.
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);

            // Force a background load of the next cache
            startLoader(fileName);
        } else {
            // A registered map may have been created without these listeners, so they are attached
            // on every switch.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // broadcastChange controls the merge. The outgoing map is passed to mergeFrom on the
            // incoming one, and the incoming one becomes current.
            if (broadcastChange && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // currentFileName changes only after the map switch. From then on it tags new downloads
        // and saves.
        currentFileName = fileName;
    }
    /**
     * Returns true when the key is already pending, is cached and its file still exists, or a
     * download was started. Returns false for a null cache, an empty key or no connectivity.
     */
    public final boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // Already downloading?
        if (isPending(key)) {
            return true;
        }

        // Start a foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // force skips the cache check. When it is not forced, the file is checked on disk
                // because the map can still say cached after the file is gone.
                if (!force) {
                    // See if file is in cache, if so return immediately
                    if (cache.isCached(key)) {
                        String path = cache.getPath(key);
                        // Check if it's really still there!
                        File f = new File(path);
                        if (f.exists()) {
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, path);
                            hideForegroundNotification();
                            return true;
                        }
                    }
                }
                if (ConnectivityChecker.isAvailable()) {

                    // QUEUED is set before the downloader starts. DOWNLOADING comes later from the
                    // downloader's own broadcast.
                    cache.setStatus(key, CacheItem.Status.QUEUED);
                    // Make sure the cache directory exists
                    File dir = new File(cache.getDirectory());
                    // The result of mkdirs is ignored. It returns false when the directory already
                    // exists.
                    dir.mkdirs();

                    // Create a cache entry and start downloading
                    String path = cache.createPath(key);
                    cache.setPath(key, path);

                    // Build an intent to start the download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("did.chicapps.tercercielo.extra.FROM_URI", key);
                    // The path is read back after setPath, so the downloader writes to the path
                    // stored in the map.
                    intent.putExtra("did.chicapps.tercercielo.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("did.chicapps.tercercielo.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("did.chicapps.tercercielo.extra.AUTOPLAY", autoplay);
                    // The request is tagged with the cache file current at this moment. Receivers
                    // compare this tag with currentFileName, which lets them tell results for a
                    // cache that was switched away while downloading.
                    intent.putExtra("did.chicapps.tercercielo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("did.chicapps.tercercielo.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("did.chicapps.tercercielo.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever force was.
                    intent.putExtra("did.chicapps.tercercielo.extra.OVERWRITE", false);
                    ArrayList<String> unaccepted = new ArrayList<String>();
                    // A text/html response is refused, so an HTML page is not stored as audio.
                    unaccepted.add("text/html");

                    intent.putStringArrayListExtra("did.chicapps.tercercielo.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                    startService(intent);

                    // Mark as a pending download
                    addPendingUrl(key);

                    return true;
                }
            }
        }
        hideForegroundNotification();
        return false;
    }
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }
    /**
     * Returns true once a background delete starts, or once a missing file is marked uncached, and
     * also when the stored path is empty. Returns false when the cache is null, the key is empty,
     * there is no connectivity or the key is not cached.
     */
    public final boolean deleteItem(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityChecker.isAvailable()) {
                    if (cache.isCached(key)) {
                        // Find the file path
                        String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                // Delete the file in the background
                                new FileDeleter(new FileDeleter.DeleteCallback() {

                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The callback runs after deleteItem returns and uses the
                                        // cache field as it is then, which may be a different map,
                                        // or null once onDestroy has run.
                                        if (success) {
                                            // Mark the item as no longer cached
                                            if (cache != null) {
                                                cache.setCached(key, false);
                                                cache.setStatus(key, CacheItem.Status.READY);
                                            }

                                            // Broadcast a deleted message
                                            broadcastDeleted(key, path);
                                        } else {
                                            // File wasn't removed, send a broadcast error
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // Not in storage, just mark the item as no longer cached
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a map, callers get an empty item instead of null.
        return CacheItem.empty();
    }
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }
    public final String getCachedFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    // Return true if download is "registered" as active
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    // The receiver for progress, status, and failure notifications
    private FileDownloaderReceiver downloaderReceiver;
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            String targetCacheName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = false;
            // forCurrentCache is true only when the broadcast is tagged with the cache file that is
            // current now. Untagged broadcasts (a null extra) never match. Every branch below also
            // accepts keys already present in the current map.
            if (targetCacheName != null && targetCacheName.equals(currentFileName)) {
                forCurrentCache = true;
            }

            // Download has started, broadcast it
            if ("did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the key of the item
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");

                // Sanity check the key
                if (key != null && key.length() > 0) {
                    // Events for keys that are neither tagged for the current file nor present in
                    // the current map are ignored.
                    if (forCurrentCache || cache.contains(key)) {
                        // Check whether the item is in the cache, if not,
                        // ignore its status
                        String path = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Mark as a pending download
                        addPendingUrl(key);

                        // Broadcast a start message
                        Intent intent = new Intent();

                        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("did.chicapps.tercercielo.extra.FROM_URI", key);
                        intent.putExtra("did.chicapps.tercercielo.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            // When the downloading is done, update/replace the cache
            if ("did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the item's key
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");

                // So long as the key is valid
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cache.contains(key)) {
                        String path = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.TO_PATH");

                        // Mark item as cached
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Auto play can start immediately
                        boolean autoplay = broadcastIntent.getBooleanExtra("did.chicapps.tercercielo.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playbackIntent = broadcastIntent.getParcelableExtra("did.chicapps.tercercielo.extra.AUTOPLAY_INTENT");
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Failed to start playback
                                }
                            }
                        }

                        // Only count the download if it was ours
                        boolean found = false;
                        // found decides whether activeDownloads is decremented. The key is removed
                        // from pendingUrls below whether or not it was counted.
                        if (forCurrentCache || isPending(key)) {
                            found = true;
                        }

                        // Keep track of download status
                        if (pendingUrls != null) {
                            // An emptied set is dropped, and addPendingUrl creates a new one on
                            // demand.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // A new set will be created when needed
                                pendingUrls = null;
                            }
                        }

                        // Broadcast a finish message
                        broadcastDownloaded(key, path);

                        // Dismiss the notification when no more downloads are scheduled
                        if (found) {
                            activeDownloads--;
                            // The clamp keeps extra completion events from driving the count below
                            // zero. Saving is started before foreground mode is dropped, and
                            // stopForeground(true) also removes the notification, which the user
                            // cannot swipe away.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // On the way out, save the cache
                                saveIfChanged();

                                // Disable foreground mode and force hide the notification
                                // (FGS notifications can't be swiped away)
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whenever the tag does not name the current file, even when the key
                    // was also updated in the current map above. AudioCacheUpdater is started so
                    // the cache file the download was requested for records it as downloaded.
                    if (!forCurrentCache) {
                        // Update the cache the download belongs to
                        String path = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.TO_PATH");
                        if (targetCacheName != null && targetCacheName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent intent = new Intent("did.chicapps.tercercielo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copy the original extras
                            intent.putExtras(broadcastIntent.getExtras());
                            intent.putExtra("did.chicapps.tercercielo.extra.AUDIO_CACHE_FILENAME", targetCacheName);
                            intent.putExtra("did.chicapps.tercercielo.extra.KEY", key);
                            intent.putExtra("did.chicapps.tercercielo.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            }

            // When progress is updated, update the notification
            if ("did.chicapps.tercercielo.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cache.contains(key)) {
                        // Update progress
                        long progress = broadcastIntent.getLongExtra("did.chicapps.tercercielo.extra.PROGRESS_BYTES", 0);
                        long target = broadcastIntent.getLongExtra("did.chicapps.tercercielo.extra.TOTAL_BYTES", 0);
                        String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.TO_PATH");
                        if (fileName != null) {
                            // This keeps the last path segment, e.g. "/data/cache/a.mp3" becomes
                            // "a.mp3". A backslash is tried only when there is no slash, and a
                            // null path gives "".
                            int pos = fileName.lastIndexOf('/');
                            if (pos >= 0) fileName = fileName.substring(pos + 1);
                            else {
                                pos = fileName.lastIndexOf('\\');
                                if (pos >= 0) fileName = fileName.substring(pos + 1);
                            }
                        } else fileName = "";

                        // Update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) target, (int) progress, false)
                                .build();

                        // Reusing the foreground id updates the existing notification instead of
                        // posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The download was cancelled
            if ("did.chicapps.tercercielo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (forCurrentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    // A new set will be created when needed
                                    pendingUrls = null;
                                }
                            }

                            // Dismiss the notification when no more downloads are scheduled
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // On the way out, save the cache
                                saveIfChanged();

                                // Disable foreground mode and force hide the notification
                                // (FGS notifications can't be swiped away)
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The action failed with an error, so alert
            if ("did.chicapps.tercercielo.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        String error = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            Intent intent = new Intent();

                            intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("did.chicapps.tercercielo.extra.FILE", error);
                            broadcastManager.sendBroadcast(intent);
                        } else {
                            // An unknown error occurred
                            broadcastError();
                        }

                        if (forCurrentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    // A new set will be created when needed
                                    pendingUrls = null;
                                }
                            }

                            // Dismiss the notification when no more downloads are scheduled
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // On the way out, save the cache
                                saveIfChanged();

                                // Disable foreground mode and force hide the notification
                                // (FGS notifications can't be swiped away)
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcast loader broadcasts
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("did.chicapps.tercercielo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean found = false;
                    // MERGE_AND_DELETE means the loaded file is another cache to fold into the
                    // current one. Its file is then deleted, marked as not found and removed from
                    // the registry.
                    if (broadcastIntent.getBooleanExtra("did.chicapps.tercercielo.extra.MERGE_AND_DELETE", false)) {
                        // Merge this cache into the current one, and delete filename
                        // A merge load naming the current file is skipped, because the
                        // deletion below would remove the current cache's own file.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCacheMap(fileName);
                            if (loadedCache != null) {
                                found = true;

                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache &&
                                        cache != null) {
                                    // The current entries are merged into the loaded
                                    // map. The loaded map then becomes current and is
                                    // registered under currentFileName.
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFileName, cache);

                                // Delete file
                                File fileToDelete = getFileStreamPath(fileName);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Make no updates
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        // found is true only when the named map was registered. Otherwise no
                        // LOADED broadcast is sent for the merge.
                        if (found) {
                            // Save the current cache
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast this new state
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        // Just loaded the queued cache
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }

                        // Save the new cache
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast this new state
                        broadcastLoaded(fileName);

                        found = true;
                    } else if (fileName.equals(loadingFileName)) {
                        // A load of another name has finished, and its map is registered
                        found = true;
                    }

                    // Loading has finished
                    if (found) {
                        loadingFileName = "";
                    }
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Pass along the cancelled message appropriately
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    // Loading has finished
                    loadingFileName = "";
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Remember that the saved cache is missing
                if (broadcastIntent.getBooleanExtra("did.chicapps.tercercielo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Report the failure
                    broadcastError();

                    // Loading has finished
                    loadingFileName = "";
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Errors from merge loads are not reported. Only the load in flight is reported.
                if (!broadcastIntent.getBooleanExtra("did.chicapps.tercercielo.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    // Report the failure
                    broadcastError();

                    // Loading has finished
                    loadingFileName = "";
                }
            }
        }
    }
    // Start loading the cache
    final void startLoader(String fileName) {
        // A load request for the name already loading is dropped. loadingFileName is cleared by
        // the loader receiver when that load finishes or fails.
        if (fileName != null && fileName.length() > 0) {
            // Don't load the same file multiple times
            if (!fileName.equals(loadingFileName)) {
                // A load waits for the save in flight, whose reply starts it
                if (savingFileName != null && savingFileName.length() > 0) {
                    queuedLoadFileName = fileName;
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);

                // Kick off the background task
                loadingFileName = fileName;
                startService(intent);

                // No longer queued, if it was queued
                if (fileName.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("did.chicapps.tercercielo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Only the reply for the save in flight is handled. lastSaveTime moves only on
                // success.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent = new Intent();

                    intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                    savingFileName = "";

                    // Pending load operation?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Pass along the cancelled message appropriately
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Pending load operation?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
                // Pass along the error appropriately
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Pending load operation?
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    // Broadcast deleted message when files are removed.
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.tercercielo.extra.FROM_URI", uri);
        intent.putExtra("did.chicapps.tercercielo.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    // Send error messages for UI (toast)
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error with no message.
        intent.putExtra("did.chicapps.tercercielo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String uri, String error) {
        Intent intent = new Intent();

        intent.setAction("did.chicapps.tercercielo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.tercercielo.extra.ERROR_MESSAGE", error);
        intent.putExtra("did.chicapps.tercercielo.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create an initial cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice. LocalBroadcastManager
        // delivers only broadcasts sent inside this process.
        if (downloaderReceiver == null) {
            // Register receivers for broadcasted intents
            // Get the intent filter
            IntentFilter statusIntentFilter = new IntentFilter(
                    "did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("did.chicapps.tercercielo.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("did.chicapps.tercercielo.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.FileDownloader.broadcast.ERROR");
            // Every category on an incoming intent must appear in the filter, so CATEGORY_DEFAULT
            // is listed for intents that carry it.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            // Register the broadcast listener
            broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "did.chicapps.tercercielo.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            // Register the broadcast listener
            broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
            // No save is in flight for a newly registered receiver, so the duplicate guard
            // starts empty.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "did.chicapps.tercercielo.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register the broadcast listener
            broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
            // No load is in flight for a newly registered receiver, so the duplicate guard
            // starts empty.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            // Register receivers for broadcasted intents
            // Get the intent filter
            IntentFilter statusIntentFilter = new IntentFilter(
                    "did.chicapps.tercercielo.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register the broadcast listener
            broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    // The receiver for audio cache updater operations
    private AudioCacheUpdaterReceiver updaterReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            // The cache update was saved
            if ("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.PATH");

                    // Start playback?
                    boolean autoplay = broadcastIntent.getBooleanExtra("did.chicapps.tercercielo.extra.AUTOPLAY", false);
                    // A download handed to the updater for another cache file starts its autoplay
                    // here, after the update is saved.
                    if (autoplay) {
                        PendingIntent playbackIntent = broadcastIntent.getParcelableExtra("did.chicapps.tercercielo.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    // Check whether this action marked a done download
                    if (isPending(key)) {
                        // Keep track of download status
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // This will result in a new pendingUrls when nec.
                                pendingUrls = null;
                            }
                        }

                        // Broadcast a finish message
                        broadcastDownloaded(key, path);

                        // Dismiss the notification when no more downloads are scheduled
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // On the way out, save the cache
                            saveIfChanged();

                            // Disable foreground mode and force hide the notification
                            // (FGS notifications can't be swiped away)
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast a finish message
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check whether this action marked a done download
                    if (isPending(key)) {
                        // Keep track of download status
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // This will result in a new pendingUrls when nec.
                                pendingUrls = null;
                            }
                        }

                        // Dismiss the notification when no more downloads are scheduled
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // On the way out, save the cache
                            saveIfChanged();

                            // Disable foreground mode and force hide the notification
                            // (FGS notifications can't be swiped away)
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = broadcastIntent.getStringExtra("did.chicapps.tercercielo.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check whether this action marked a done download
                    if (isPending(key)) {
                        // Keep track of download status
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // This will result in a new pendingUrls when nec.
                                pendingUrls = null;
                            }
                        }

                        // Dismiss the notification when no more downloads are scheduled
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // On the way out, save the cache
                            saveIfChanged();

                            // Disable foreground mode and force hide the notification
                            // (FGS notifications can't be swiped away)
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the progress receiver from its event handler
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver from its event handler
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final saveIfChanged keeps the duplicate guard in
            // startSaver from dropping the last save. Because the saver receiver is unregistered
            // above, the SAVED reply for that save never reaches this instance, so lastSaveTime is
            // not updated by it.
            savingFileName = "";
        }

        // Unregister the loader receiver from its event handler
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister the updater receiver from its event handler
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // On the way out, save the cache
        saveIfChanged();

        // Get rid of reference to self
        if (cache != null) {
            // The map can stay reachable through the static cacheMaps registry after this service
            // is gone. Detaching the listeners stops it from holding this service through them.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Message from UI
        final String action = intent.getAction();

        // Nothing to do when starting
        if (action.equals("did.chicapps.tercercielo.AudioCache.action.START")) {
        } else if (action.equals("did.chicapps.tercercielo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");

            // An empty name falls back to currentFileName. If that is empty too, startSaver does
            // nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the file is saved even when nothing changed.
            if (!intent.getBooleanExtra("did.chicapps.tercercielo.extra.ONLY_IF_CHANGED", false) ||
                    isSaveNeeded()) {
                saveFile(fileName);
            }
        } else if (action.equals("did.chicapps.tercercielo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");

            // An empty name falls back to currentFileName. If that is empty too, startLoader does
            // nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("did.chicapps.tercercielo.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("did.chicapps.tercercielo.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");
            // OVERWRITE becomes the force argument of download().
            boolean overwrite = intent.getBooleanExtra("did.chicapps.tercercielo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("did.chicapps.tercercielo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.tercercielo.extra.AUTOPLAY_INTENT");

            // Request the download, resolve conflicts using the passed flags
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("did.chicapps.tercercielo.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");
            deleteItem(key);
        }

        // The system does not recreate this service after killing it until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes later binds call onRebind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }
}
