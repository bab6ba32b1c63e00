/*
 * Runs download requests one at a time on the IntentService worker thread. It streams each HTTP
 * response into a file and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts that carry the request's extras. Cancels skip the queue: onStartCommand records a
 * CANCEL's timestamp per uri on the calling thread, and the worker checks that table before
 * connecting and before each read. A failed or cancelled download deletes its partial file.
 */
package com.belbetec.bestkaraokenewpllapa;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, one request after the other, reporting by local broadcasts.
public class FileDownloader extends IntentService {

    // uri -> time of its last CANCEL: cancels the requests made before it
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, as the worker thread may be busy with the download to cancel
        if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only the latest cancel per uri is kept; a missing TIMESTAMP reads as 0.
            cancelTimes.put(intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI"),
                    intent.getLongExtra("com.belbetec.bestkaraokenewpllapa.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI"));
        // Example: a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1200, not by
        // one stamped 900, so a newer request for the same uri still runs.
        return cancelTime != null &&
                cancelTime >= request.getLongExtra("com.belbetec.bestkaraokenewpllapa.extra.TIMESTAMP", 0);
    }

    // A broadcast carrying the request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUDIO_CACHE_FILENAME...)
    private static Intent reply(Intent request, String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request.getAction() != null) {
            return; // a CANCEL, already noted
        }
        String from = request.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            boolean cancelled = isCancelled(request);
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(from).openConnection();
                connection.setRequestProperty("Accept",
                        request.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.ACCEPT_HEADER"));
                // Any status other than 200 becomes an IOException, so it takes the ERROR path
                // with its code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(
                        "com.belbetec.bestkaraokenewpllapa.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before the parameters is compared: "text/html;
                // charset=utf-8" is checked as "text/html". A missing header or list skips the
                // check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("not an audio file (" + type + ")");
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                send(reply(request, "com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADING"));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    long reportTime = 0;
                    int count;
                    // The cancel check comes before each read, so a cancel stops the loop without
                    // reading further; the loop also ends at end of stream.
                    while (!(cancelled = isCancelled(request)) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // Progress goes out at most every 500 ms; reportTime starts at 0, so the
                        // first chunk always reports.
                        if (now - reportTime >= 500) {
                            reportTime = now;
                            send(reply(request, "com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.belbetec.bestkaraokenewpllapa.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.belbetec.bestkaraokenewpllapa.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
            // cancelled is true both when the request was cancelled before connecting and when the
            // loop stopped on a cancel.
            if (cancelled) {
                file.delete();
                send(reply(request, "com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(reply(request, "com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            send(reply(request, "com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.ERROR")
                    .putExtra("com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE",
                            "Unable to download " + from + ": " + e.getMessage()));
        } finally {
            // connection stays null when the request was cancelled before connecting, so there is
            // nothing to disconnect then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
