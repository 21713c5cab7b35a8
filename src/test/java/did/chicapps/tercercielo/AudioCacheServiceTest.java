/*
 * Exercises the audio cache service under Robolectric against a local HTTP server, driving it
 * through a test host that starts the service with comma-separated command strings, pumps queued
 * work and records every broadcast the service sends. Each test starts a fresh server and host in
 * setUp and stops both in tearDown, so no cache state or port carries over between tests.
 * Assertions read the service's maps, the files in its cache and app storage, and the recorded
 * broadcasts, located through the sent and last helpers. Broadcasts are only observed after a
 * pump, so most steps pair a start or setter with pump.
 */
package did.chicapps.tercercielo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

// The jobs of AudioCacheService, run through the host as in the start command
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every extra key the service reads or writes, so tests can build and read intents
     * with the same names.
     */
    static final String X = AudioCacheHost.PREFIX + "extra.";
    /**
     * Body served for audio paths: 100000 zero bytes, large enough that progress reports and file
     * contents can be checked against its length.
     */
    static final byte[] AUDIO = new byte[100000];

    HttpServer server;
    String url;
    AudioCacheHost host;
    AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Binding to port 0 on loopback lets the OS choose a free port, so parallel or repeated
        // runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .ogg get a 404, and .html paths get an HTML body with a text/html
            // type; failedDownloadsEndInError uses both to produce an ERROR.
            int code = path.endsWith(".ogg") ? 404 : 200;
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL is built from the port actually bound, since it is only known after create.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AudioCacheHost(false);
        service = host.service;
    }

    @After
    public void tearDown() {
        // The host is stopped before the server so no download is still talking to a closed
        // socket.
        host.stop();
        server.stop(0);
    }

    // The actions of the broadcasts the service sent, without their prefix
    List<String> sent() {
        // Keeps only the text after the last dot, so an action ending in
        // ".broadcast.STATUS_CHANGE" becomes "STATUS_CHANGE".
        return host.broadcasts.stream().map(intent -> intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                .collect(Collectors.toList());
    }

    Intent last(String name) {
        // Searches from the end so the newest matching broadcast wins; returns null when none
        // matched, which unreadableCacheIsAnError relies on.
        for (int i = host.broadcasts.size() - 1; i >= 0; i--) {
            if (host.broadcasts.get(i).getAction().endsWith("." + name)) {
                return host.broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Starts the service with an intent built from the command string, then pumps so the job and
     * its broadcasts finish before the caller asserts.
     */
    void run(String written) {
        host.start(host.intent(written));
        host.pump();
    }

    // A downloaded item, with its file on disk
    String download(String name) {
        // Fails the calling test at once if the download did not end cached, so later steps can
        // assume a file on disk.
        run("DOWNLOAD,FROM_URI=" + url + name);
        assertTrue(service.isCached(url + name));
        return url + name;
    }

    @Test
    public void startsWithChannelReceiversAndBinder() {
        // Creating the service must have registered the "audio_cache" notification channel.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertFalse(service.isTracked(url + "a.mp3"));
        // onBind hands out a LocalBinder whose getService returns this very service instance.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(service, binder.getService());

        // The downloader receiver takes a result tagged with the current cache
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(AudioCacheHost.PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "FROM_URI", "k").putExtra(X + "TO_PATH", "/p").putExtra(X + "AUDIO_CACHE_FILENAME", ""));
        host.pump();
        assertTrue(service.isCached("k"));
        assertEquals("DOWNLOADED", sent().get(sent().size() - 1));
    }

    @Test
    public void settersChangeItemsAndBroadcastStatus() {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        service.setItemProgress("k", 40);
        service.setItemProgressStatus("k", 50, CacheItem.Status.DOWNLOADING);
        service.setItemPinned("k", true);
        host.pump();
        // Each of the four setters, pinning included, sends exactly one STATUS_CHANGE.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE"), sent());
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        CacheItem item = service.getItem("k");
        assertEquals(50, item.progress);
        // The item counts as cached after the setters, with no file ever downloaded for it.
        assertTrue(service.isTracked("k") && service.isCached("k"));
        assertFalse(service.isTracked("other"));
    }

    @Test
    public void downloadsIntoTheCache() throws IOException {
        // AUTOPLAY asks for a PLAY broadcast after the download, carrying AUTOPLAY_INTENT under
        // the "autoplay" extra.
        run("DOWNLOAD,FROM_URI=" + url + "a.mp3,AUTOPLAY=true,AUTOPLAY_INTENT=a");
        String key = url + "a.mp3";
        File file = new File(service.getFilePath(key));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(file.getName(), service.getCachedFileName(key));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("a", last("PLAY").getStringExtra(X + "autoplay"));
        // With 100000 bytes the final progress entry reads "100000/100000".
        assertTrue(host.progress.contains(AUDIO.length + "/" + AUDIO.length));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same key is answered with ALREADY_IN_CACHE and does not leave
        // the service in the foreground.
        run("DOWNLOAD,FROM_URI=" + key);
        assertEquals("ALREADY_IN_CACHE", sent().get(sent().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() {
        // One download fails with a 404 and one returns HTML instead of audio; both must end in
        // ERROR with no file left behind.
        for (String name : new String[] {"missing.ogg", "page.html"}) {
            run("DOWNLOAD,FROM_URI=" + url + name);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url + name).status);
            assertTrue(last("ERROR").getStringExtra(X + "FILE").endsWith(url + name));
            assertFalse(new File(service.getFilePath(url + name)).exists());
        }
        // An empty URI is refused outright by requestDownload.
        assertFalse(service.requestDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFiles() {
        String key = download("a.mp3");
        String path = service.getFilePath(key);
        run("DELETE,FROM_URI=" + key);
        assertFalse(new File(path).exists());
        // Deleting keeps the key tracked but no longer cached, and a second deleteItem returns
        // false.
        assertTrue(service.isTracked(key) && !service.isCached(key));
        assertEquals(key, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.deleteItem(key));

        // A file already gone: the item is only uncached
        String gone = download("b.mp3");
        // The file is removed behind the service's back before deleteItem is called.
        new File(service.getFilePath(gone)).delete();
        host.broadcasts.clear();
        // deleteItem still accepts the request, but with no file to remove no DELETED is sent.
        assertTrue(service.deleteItem(gone));
        host.pump();
        assertFalse(service.isCached(gone));
        assertFalse(sent().contains("DELETED"));
    }

    @Test
    public void failedDeleteBroadcastsError() throws IOException {
        // The item's path is a directory holding a child, so deleting it fails, the item stays
        // cached and the ERROR carries the formatted message.
        File dir = new File(host.app.getCacheDir(), "full");
        new File(dir, "inside").mkdirs();
        service.cache.setPath("k", dir.getPath());
        service.setItemPinned("k", true);
        run("DELETE,FROM_URI=k");
        assertTrue(service.isCached("k"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savesLoadsAndMergesCaches() throws IOException {
        // Switching to a name with no saved file yet yields a single ERROR.
        service.switchCache("saved.dat", false);
        host.pump();
        // Nothing saved under that name yet
        assertEquals(List.of("ERROR"), sent());
        String a = download("a.mp3");
        String b = download("b.mp3");
        host.broadcasts.clear();
        // Save and load are started back to back before any pump; the expected order SAVED then
        // LOADED shows the load waited.
        host.start(host.intent("SAVE_CACHE,FILENAME=saved.dat"));
        // A load asked for during the save waits for it
        host.start(host.intent("LOAD_CACHE"));
        host.pump();
        assertEquals(List.of("SAVED", "LOADED"), sent());
        assertEquals("saved.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved.dat").exists());

        // After a restart the saved items come back, merged with an entry made meanwhile
        host.stop();
        AudioCacheService.registerCache("saved.dat", null);
        host = new AudioCacheHost(false);
        // The service is reached through its binder this time, as a client would.
        service = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        service.switchCache("saved.dat", false);
        // This entry is made before the pending load runs and must survive the merge with the
        // saved items.
        service.setItemPinned("meanwhile", true);
        host.pump();
        assertEquals("saved.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(a) && service.isCached(b) && service.isCached("meanwhile"));
        // The saved path for b still points at the file downloaded before the restart.
        assertTrue(new File(service.getFilePath(b)).exists());

        // Another saved cache is folded into this one and its file deleted
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("other", true);
        AudioCacheSaver.save(host.app, "other.dat", other);
        host.broadcasts.clear();
        // The loader is started directly with MERGE_AND_DELETE, so other.dat is folded into the
        // current cache.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other.dat").putExtra(X + "MERGE_AND_DELETE", true));
        host.pump();
        assertEquals("other.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached("other") && service.isCached(a));
        // The merge keeps the same map object, still registered under saved.dat.
        assertSame(service.cache, AudioCacheService.getCacheMap("saved.dat"));
        assertFalse(host.app.getFileStreamPath("other.dat").exists());
        // After other.dat is deleted, a notfound_other.dat flag is set in the service's
        // preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.dat", false));
    }

    @Test
    public void unreadableCacheIsAnError() throws IOException {
        // Writes bytes that cannot be read as a saved cache.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        service.switchCache("bad.dat", false);
        host.pump();
        assertEquals(List.of("ERROR"), sent());
        assertNull(last("LOADED"));
    }

    @Test
    public void downloadForASwitchedAwayCacheUpdatesItsFile() throws IOException {
        service.switchCache("first.dat", false);
        host.pump();
        // The download is queued for first.dat, then the cache is switched before any pump lets it
        // run.
        host.start(host.intent("DOWNLOAD,FROM_URI=" + url + "a.mp3,AUTOPLAY=true,AUTOPLAY_INTENT=x"));
        service.switchCache("second.dat", false);
        host.broadcasts.clear();
        host.pump();
        // The finished download is not tracked in second.dat, yet its DOWNLOADED and PLAY
        // broadcasts still go out.
        assertFalse(service.isTracked(url + "a.mp3"));
        assertEquals(url + "a.mp3", last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals("x", last("PLAY").getStringExtra(X + "autoplay"));
        // Reloading first.dat shows the result was written into that cache's saved file.
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first.dat");
        assertTrue(first.isCached(url + "a.mp3"));
        assertTrue(new File(first.getPath(url + "a.mp3")).exists());
    }

    @Test
    public void droppedItemsHaveTheirFilesDeleted() {
        String key = download("a.mp3");
        String path = service.getFilePath(key);
        // Adding as many new items as the default size, on top of the download, pushes the
        // downloaded item out, so its file is deleted and DELETED reports its path.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        host.pump();
        assertFalse(service.isTracked(key));
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void destroySavesAndLetsGo() throws IOException {
        service.switchCache("end.dat", false);
        host.pump();
        // A delete that ends after the service is gone
        File file = new File(host.app.getCacheDir(), "k.mp3");
        file.createNewFile();
        service.cache.setPath("k", file.getPath());
        service.setItemPinned("k", true);
        // deleteItem returns true while the deletion is still pending; the destroy comes before
        // the pump lets it finish.
        assertTrue(service.deleteItem("k"));
        AudioCacheMap map = service.cache;
        host.controller.destroy();
        host.pump();
        assertTrue(host.app.getFileStreamPath("end.dat").exists());
        // Destroy clears the map's listeners and saves it, while the pending delete still removes
        // the file.
        assertNull(map.statusListener);
        assertNull(map.deleteListener);
        assertFalse(file.exists());

        // No receiver is left to take a result
        host.broadcasts.clear();
        // A DOWNLOADED result sent after destroy gets no response, since the receiver is
        // unregistered.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(AudioCacheHost.PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "FROM_URI", "k").putExtra(X + "AUDIO_CACHE_FILENAME", "end.dat"));
        host.pump();
        assertTrue(host.broadcasts.isEmpty());
    }
}
