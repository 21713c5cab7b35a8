/*
 * Saves a registered cache map to the app's private storage on request. Each start first puts the
 * service in the foreground; IntentService then queues the intent for onHandleIntent. That method
 * looks the map up in AudioCacheService and writes it through the static save. The result goes out
 * as a local SAVED, CANCELLED or ERROR broadcast carrying FILENAME. AudioCacheUpdater reuses both
 * static helpers.
 */
package did.chicapps.tercercielo;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the app's private file of that name
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService must enter the foreground
    static void enterForeground(Service service) {
        // The notification uses channel "audio_cache" and this id, so AudioCacheUpdater's
        // foreground notification shares it.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    // Write map to the private file filename, one writer at a time
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.save(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, on the main thread, for every start.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("did.chicapps.tercercielo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        Intent reply = new Intent();

        if (map == null) {
            // Nothing is registered under this name any more
            reply.setAction("did.chicapps.tercercielo.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                save(this, fileName, map);
                reply.setAction("did.chicapps.tercercielo.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException ex) {
                reply.setAction("did.chicapps.tercercielo.AudioCacheSaver.broadcast.ERROR");
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("did.chicapps.tercercielo.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
