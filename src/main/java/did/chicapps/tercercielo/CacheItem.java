/*
 * A fresh item is READY and uncached, with progress 0 and an empty path.
 */
package did.chicapps.tercercielo;

// The state of one audio URL in an AudioCacheMap
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    // Where the downloaded file is, "" before a path is made for it
    public String path = "";

    // An item that is not tracked
    public static CacheItem empty() {
        return new CacheItem();
    }
}
