/*
 * Fetches a URL over HTTP into a local file on the IntentService worker thread, one request after
 * another. If the target already exists, the request is cancelled unless OVERWRITE is true.
 * Otherwise DOWNLOADING is sent and the body streams into a .part file, with PROGRESS broadcasts
 * giving bytes read and total length. The .part file is renamed to the target before DOWNLOADED. A
 * non-200 code, a refused content type or an I/O error deletes the .part file and sends ERROR with
 * the message.
 */
package did.chicapps.tercercielo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI into TO_PATH, one request at a time, and reports on local broadcasts that
// carry back the request's extras
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    // A broadcast of action that carries the request's extras
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Because the request's extras are copied, a receiver can match each broadcast to its
        // request.
        intent.putExtras(request);
        return intent;
    }
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendProgress(Intent request, long progress, long total) {
        Intent intent = reply(request, "did.chicapps.tercercielo.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("did.chicapps.tercercielo.extra.PROGRESS_BYTES", progress);
        intent.putExtra("did.chicapps.tercercielo.extra.TOTAL_BYTES", total);
        send(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra("did.chicapps.tercercielo.extra.FROM_URI");
        File file = new File(request.getStringExtra("did.chicapps.tercercielo.extra.TO_PATH"));

        // A file already there is kept unless the request allows overwriting it
        if (file.exists() && !request.getBooleanExtra("did.chicapps.tercercielo.extra.OVERWRITE", false)) {
            send(reply(request, "did.chicapps.tercercielo.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(reply(request, "did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADING"));

        // The bytes go to a part file that takes the final name once complete
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("did.chicapps.tercercielo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 fails, other 2xx codes included.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("did.chicapps.tercercielo.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type + " " + uri);
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // With a non-empty buffer, read blocks for at least one byte or returns -1 at the
                // end, so the loop stops only at the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Report every 64 KiB
                    if (progress - reported >= 65536) {
                        sendProgress(request, progress, total);
                        reported = progress;
                    }
                }
            }
            // A final report always goes out, so a 1000-byte file still gets one, PROGRESS_BYTES
            // 1000 with TOTAL_BYTES 1000.
            sendProgress(request, progress, total);
            // renameTo returns false rather than throwing; turning that into an IOException sends
            // control to the catch, which deletes the part file.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            send(reply(request, "did.chicapps.tercercielo.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException ex) {
            // If the part file was never made, this does nothing.
            part.delete();
            Intent intent = reply(request, "did.chicapps.tercercielo.FileDownloader.broadcast.ERROR");
            intent.putExtra("did.chicapps.tercercielo.extra.ERROR_MESSAGE", ex.getMessage());
            send(intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
