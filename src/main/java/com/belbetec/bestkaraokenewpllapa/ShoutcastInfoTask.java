/*
 * Fetches a Shoutcast server's 7.html status page on a worker thread and parses it with
 * TrackInfo.parse. Failures are noted in the error field there. In onPostExecute, on the main
 * thread, a failure is passed to onError before the listener gets TrackInfo.empty(), so
 * onTrackInfo runs each time onPostExecute does.
 */
package com.belbetec.bestkaraokenewpllapa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a Shoutcast stream's status from <stream>/7.html. */
class ShoutcastInfoTask extends MetadataTask<String, TrackInfo> {
    /**
     * Codes passed to onError: NO_CONNECTION when the page can't be fetched, NOT_7_HTML when it
     * isn't served with 200 or doesn't parse.
     */
    static final int NO_CONNECTION = -1;
    static final int NOT_7_HTML = -3;

    interface Listener {
        void onTrackInfo(TrackInfo info);

        /** Called before onTrackInfo(TrackInfo.empty()) when the status can't be read. */
        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    private int error;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        StringBuilder html = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page + "/7.html").openConnection();
            // Shoutcast serves its pages, not the stream, to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NOT_7_HTML;
                    return null;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    html.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = NO_CONNECTION;
            return null;
        }
        // Parsing runs after the connection is closed; a page that was fetched but is not a status
        // page also counts as NOT_7_HTML.
        TrackInfo info = TrackInfo.parse(html.toString());
        if (info == null) {
            error = NOT_7_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
