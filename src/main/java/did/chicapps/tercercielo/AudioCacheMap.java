/*
 * Tracks the download state of audio URLs in an access-ordered LinkedHashMap capped at size
 * entries. Every setter goes through edit, which creates an item on first use, and then tells
 * statusListener. The map's removeEldestEntry hook calls drop, so the file of an evicted cached
 * item is deleted and reported to deleteListener. All item access is synchronized on the map
 * itself. save and load share one binary format: a count, then for each item its URL, status name,
 * progress, cached flag and path.
 */
package did.chicapps.tercercielo;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// The items of one audio cache, by URL. It holds at most size items: past that the least recently
// used one is dropped, and its file deleted.
public class AudioCacheMap {
    /**
     * The last argument is true when the file is gone afterwards, even if the delete call itself
     * failed.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    // A map that holds nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told of each change to an item
    StatusListener statusListener;
    // Told of each file deleted with a dropped item
    DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The true argument makes the order access order, so every get, including those in
        // isCached and getItem, marks an item as recently used and the eldest entry is the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With size 2, putting a third URL makes size() 3, so
                // the eldest is dropped and true tells the map to remove it.
                if (size() > AudioCacheMap.this.size) {
                    drop(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    // Delete the file of an item that leaves the map
    private void drop(String uri, CacheItem item) {
        // An item that was never cached, or that has no path, owns no file, so nothing is deleted
        // or reported.
        if (item.cached && item.path.length() > 0) {
            File file = new File(item.path);
            boolean success = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(uri, item.path, success);
            }
        }
    }

    // The item of uri, added when it is not tracked yet
    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // Putting a new key can evict the least recently used item, so any setter may delete
            // another item's file.
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.status);
        }
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = edit(uri);
        item.status = status;
        changed(uri, item);
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = edit(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = edit(uri);
        item.progress = progress;
        item.status = status;
        changed(uri, item);
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = edit(uri);
        item.cached = cached;
        changed(uri, item);
    }

    /**
     * Unlike the other setters, this does not notify statusListener.
     */
    public synchronized void setPath(String uri, String path) {
        edit(uri).path = path;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    // The item of uri, or an empty one when it is not tracked
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The stored item itself is returned, so changing its fields changes the map without any
        // notification; the empty item is a new object each time.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    // Android points java.io.tmpdir at the app's cache directory
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A path in the directory for the file of uri, named from its hash and its extension
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    // Take in the items of other. Its item replaces one here unless only the one here is cached.
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Entries are copied under other's lock and applied afterwards under this lock, so the
            // two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Theirs wins when nothing is here, when theirs is cached, or when mine is not
                // cached, so a cached item here survives only against an uncached one.
                if (mine == null || theirs.cached || !mine.cached) {
                    // edit marks the entry as recently used and may evict items past size,
                    // deleting their files; statusListener hears nothing of merged items.
                    CacheItem item = edit(entry.getKey());
                    item.status = theirs.status;
                    item.progress = theirs.progress;
                    item.cached = theirs.cached;
                    item.path = theirs.path;
                }
            }
        }
    }

    // Write the items, least recently used first
    public synchronized void save(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
        }
        // Flushing empties the buffer but leaves stream open for the caller to close.
        out.flush();
    }

    // Read items written by save
    public synchronized void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of zero or less reads nothing. An unknown status name makes valueOf throw
        // IllegalArgumentException and keeps the items read so far. Items past size are evicted in
        // file order, oldest first.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = edit(uri);
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            item.path = in.readUTF();
        }
    }
}
