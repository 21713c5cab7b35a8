/*
 * Receives the URL and current status each time a notifying AudioCacheMap setter runs, even when
 * only progress or the cached flag changed.
 */
package did.chicapps.tercercielo;

// Told of every change to an item of an AudioCacheMap
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
