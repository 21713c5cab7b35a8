/*
 * Wraps the host in a single JUnit test, because Robolectric runs only inside its test runner.
 * main passes the arguments through a system property, since JUnitCore builds the test class
 * itself, and exits with 1 on any failure. The host keeps one service instance per class name and
 * starts an intent by calling onStartCommand directly. pump alternates between the main looper and
 * the intents Robolectric records as started. Two receivers fill lists a caller can read when
 * printing is off.
 */
package did.chicapps.tercercielo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: runs AudioCacheService under Robolectric, which stands for Android here, and does
 * the host's part and no more. It hands the service the intents given on the command line, in
 * order, delivers every service intent the code starts to its service, runs the main looper until
 * the work is done, and prints the service's local broadcasts and the download notification's
 * progress. At the end it prints the item of each FROM_URI given, then destroys the service.
 * An intent is written ACTION[,EXTRA=value...]: the action and extra names without their
 * "did.chicapps.tercercielo..." prefix, true and false as booleans, and for AUTOPLAY_INTENT a
 * PendingIntent whose sending is printed as "autoplay value".
 */
public class AudioCacheHost {
    static final String PREFIX = "did.chicapps.tercercielo.";
    static final String PLAY = PREFIX + "host.PLAY";
    /**
     * Only these names under AudioCache.broadcast are listened for, so the helper services' own
     * broadcasts, such as AudioCacheSaver's SAVED, are not printed.
     */
    static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
            "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"};

    public static void main(String[] args) {
        // run joins and then splits on whitespace, so an intent argument cannot contain spaces.
        System.setProperty("audiocache.intents", String.join(" ", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            // A test can build the host with false and read broadcasts and progress instead of
            // output.
            AudioCacheHost host = new AudioCacheHost(true);
            TreeSet<String> uris = new TreeSet<>();
            for (String arg : System.getProperty("audiocache.intents").trim().split("\\s+")) {
                System.out.println("> " + arg);
                Intent intent = host.intent(arg);
                // The TreeSet prints each URI given once, in sorted order.
                if (intent.hasExtra(PREFIX + "extra.FROM_URI")) {
                    uris.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                }
                host.start(intent);
                // The next intent is handed over only after pump has seen every looper idle for
                // 100 ms.
                host.pump();
            }
            for (String uri : uris) {
                CacheItem item = host.service.getItem(uri);
                System.out.println("item " + uri + ": " + item.status + " cached=" + item.cached + " path=" + item.path);
            }
            // Read before stop, which destroys the service.
            System.out.println("foreground stopped: " + shadowOf(host.service).isForegroundStopped());
            host.stop();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    // The service's local broadcasts and the autoplay intents sent, in order
    final List<Intent> broadcasts = new ArrayList<>();
    // Each progress the download notification showed, as "progress/max"
    final List<String> progress = new ArrayList<>();
    private final BroadcastReceiver receiver;
    private final BroadcastReceiver progressReceiver;
    private final Map<String, Service> services = new HashMap<>();
    private final boolean print;
    private int startId;

    AudioCacheHost(boolean print) {
        this.print = print;
        // Android points java.io.tmpdir at the app's cache directory
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    // Extras print sorted by key, each cut to the text after its last dot, so
                    // extra.FILENAME=x prints as FILENAME=x.
                    String extras = intent.getExtras() == null ? "" : " " + new TreeSet<>(intent.getExtras().keySet()).stream()
                            .map(key -> key.substring(key.lastIndexOf('.') + 1) + "=" + intent.getExtras().get(key))
                            .reduce((a, b) -> a + " " + b).orElse("");
                    // AudioCache broadcasts and PLAY both start with PREFIX, so cutting it prints,
                    // for example, host.PLAY autoplay=x.
                    System.out.println(intent.getAction().substring(PREFIX.length()) + extras);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The same receiver also gets the autoplay PendingIntents as ordinary app broadcasts when
        // they are sent.
        app.registerReceiver(receiver, new IntentFilter(PLAY), Context.RECEIVER_NOT_EXPORTED);

        // Created but not started; its intents arrive through start, which finds it in services by
        // class name.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        services.put(AudioCacheService.class.getName(), service);

        // Registered after the service's receivers, so it sees the notification they updated
        IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                // A missing extra reads as 0, so a notification without a progress bar records
                // 0/0.
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                if (print) {
                    System.out.println("notification progress " + progress.get(progress.size() - 1));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, progressFilter);
    }

    // Destroy the service, let the work it starts end, and stop listening
    void stop() {
        // Destroying first lets onDestroy's broadcasts and started services still reach the
        // receivers, and pump runs that work.
        controller.destroy();
        pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        app.unregisterReceiver(receiver);
    }

    // The intent written ACTION[,EXTRA=value...] for AudioCacheService
    Intent intent(String written) {
        // For PLAY,FROM_URI=u,FORCE=true the action becomes the AudioCache.action.PLAY name with a
        // string and a boolean extra. A part with no '=' makes indexOf -1, and substring throws.
        String[] parts = written.split(",");
        Intent intent = new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String name = PREFIX + "extra." + parts[i].substring(0, parts[i].indexOf('='));
            String value = parts[i].substring(parts[i].indexOf('=') + 1);
            if (name.endsWith("AUTOPLAY_INTENT")) {
                // Each PendingIntent takes a new request code, so two autoplay intents with the
                // same PLAY action are not folded into one with the first value.
                intent.putExtra(name, PendingIntent.getBroadcast(app, ++startId,
                        new Intent(PLAY).setPackage(app.getPackageName()).putExtra(PREFIX + "extra.autoplay", value),
                        PendingIntent.FLAG_IMMUTABLE));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                // Any other value, numbers included, stays a string.
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    // Hand intent to its service, which is made on its first start, as Android does
    void start(Intent intent) {
        // Intents the code starts name their service class in the component, which serves as the
        // key.
        String name = intent.getComponent().getClassName();
        Service target = services.get(name);
        if (target == null) {
            try {
                // create runs only onCreate; onStartCommand follows below for this intent and
                // every later one.
                target = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            services.put(name, target);
        }
        // startId only grows, shared with the PendingIntent codes, so each start gets its own id.
        target.onStartCommand(intent, 0, ++startId);
    }

    // Run the main looper and start the services the code starts, until every looper is idle
    void pump() {
        // The loop ends once 100 ms pass with nothing to do; any started service or busy looper
        // resets the clock.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 100) {
            // idle runs everything queued on the main looper, including local broadcasts and
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // busy is set by the loop's update step, so it becomes true only when at least one
            // started service was taken.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(next);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Worker loopers, such as an IntentService's thread, run on their own; this only
                // notes whether they are still working.
                busy |= !shadowOf(looper).isIdle();
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    // Sleeping gives those threads time before the next check.
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    // An interrupt ends pumping early.
                    return;
                }
            }
        }
    }
}
