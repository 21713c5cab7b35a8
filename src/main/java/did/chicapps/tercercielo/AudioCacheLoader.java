/*
 * Loads a saved cache map on request and announces the result on a local broadcast. Each request
 * runs on the IntentService worker thread, one at a time. It checks that the private file exists,
 * reads it through the static load, hands the map to AudioCacheService.registerCache, and replies
 * FILE_NOT_FOUND, LOADED or ERROR. Every reply echoes FILENAME and MERGE_AND_DELETE, which
 * defaults to false, so a receiver can tell which request it answers.
 */
package did.chicapps.tercercielo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

// Reads the app's private file FILENAME into a map and registers it under that name
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Read the private file filename into a new map
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.load(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
        Intent reply = new Intent();

        if (!getFileStreamPath(fileName).exists()) {
            reply.setAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerCache(fileName, load(this, fileName));
                reply.setAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | IllegalArgumentException ex) {
                // Unreadable, or not written by AudioCacheMap.save
                reply.setAction("did.chicapps.tercercielo.AudioCacheLoader.broadcast.ERROR");
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);
        reply.putExtra("did.chicapps.tercercielo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("did.chicapps.tercercielo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
