/*
 * Writes a finished download into a cache map that may not be loaded, then saves that map. It
 * takes the registered map if there is one, otherwise loads the saved file or starts an empty map.
 * It marks KEY cached and DOWNLOADED at PATH, then writes the map back through
 * AudioCacheSaver.save under that class's lock. The SAVED or ERROR reply repeats every extra of
 * the request.
 */
package did.chicapps.tercercielo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Records a finished download in the cache it was requested for, AUDIO_CACHE_FILENAME, when
// that cache is no longer the current one, and saves it
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("did.chicapps.tercercielo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("did.chicapps.tercercielo.extra.KEY");
        // The reply carries back the extras it was given
        Intent reply = new Intent();
        reply.putExtras(intent);

        try {
            // The registered map, else the saved file, else a new cache
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read here or made new is not registered, so the update lives only in the
                // saved file.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path is set before setCached and setStatus, the two calls that notify a
            // listener, so a listener that reads the item already sees it.
            map.setPath(key, intent.getStringExtra("did.chicapps.tercercielo.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            reply.setAction("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | IllegalArgumentException ex) {
            reply.setAction("did.chicapps.tercercielo.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
