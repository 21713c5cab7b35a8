/*
 * Declares what a bound caller can do with a cache keyed by URL: start or request a download,
 * delete an item, read its state and path, and set its status, progress and pinned flag.
 */
package did.chicapps.tercercielo;

import android.app.PendingIntent;

// The cache operations AudioCacheService offers to the callers bound to it
public interface CacheOperations {
    boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);
    boolean requestDownload(String key);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean isTracked(String key);
    boolean isCached(String key);
    String getCacheDirectory();
    String getFilePath(String key);
    String getCachedFileName(String key);
    void setItemStatus(String uri, CacheItem.Status status);
    void setItemProgress(String uri, int progress);
    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);
    void setItemPinned(String uri, boolean pinned);
}
