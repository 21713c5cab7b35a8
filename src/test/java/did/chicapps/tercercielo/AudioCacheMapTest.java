/*
 * Checks AudioCacheMap on its own. The tests cover eviction of the least recently used item with
 * deletion of its file, the merge rule for cached items, and that load reads back what save wrote.
 * Files for eviction live in a temporary folder that JUnit removes after each test.
 */
package did.chicapps.tercercielo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The rules of AudioCacheMap itself
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsToItsSizeDroppingTheLeastRecentlyUsed() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        for (String uri : new String[] {"a", "b"}) {
            map.setPath(uri, folder.newFile(uri).getPath());
            map.setCached(uri, true);
        }
        // Reading a makes it recently used, so b becomes the eldest.
        map.getItem("a");
        // Adding c makes three items, so b is dropped along with its file.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(List.of("b true"), deleted);
        assertFalse(map.contains("b") || new File(folder.getRoot(), "b").exists());
        assertTrue(map.isCached("a") && map.contains("c"));

        // a goes with its file, c that was never cached has none
        map.setStatus("d", CacheItem.Status.QUEUED);
        map.setStatus("e", CacheItem.Status.QUEUED);
        assertEquals(List.of("b true", "a true"), deleted);
    }

    @Test
    public void mergeKeepsCachedItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("kept", true);
        map.setStatus("replaced", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("kept", CacheItem.Status.QUEUED);
        other.setCached("replaced", true);
        other.setStatus("new", CacheItem.Status.DOWNLOADING);
        map.mergeFrom(other);
        assertTrue(map.isCached("kept"));
        // kept stayed because only the item here was cached, so its status is still the default
        // READY, not other's QUEUED.
        assertEquals(CacheItem.Status.READY, map.getItem("kept").status);
        // replaced was uncached here, so other's cached item took its place.
        assertTrue(map.isCached("replaced"));
        assertEquals(CacheItem.Status.DOWNLOADING, map.getItem("new").status);
    }

    @Test
    public void loadsWhatItSaved() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgressAndStatus("a", 7, CacheItem.Status.DOWNLOADED);
        map.setPath("a", "/p/a");
        map.setCached("a", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.save(out);
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = loaded.getItem("a");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(7, item.progress);
        assertTrue(item.cached);
        assertEquals("/p/a", item.path);
    }
}
