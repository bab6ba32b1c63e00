/*
 * Runs on the IntentService worker thread and handles one start intent at a time. Each intent
 * names a track, an optional asset folder and a sound type. copyTrack streams the track from the
 * app's assets or over HTTP into a new MediaStore audio row. onHandleIntent then makes that row's
 * Uri the default sound for the type. The outcome goes out as a local broadcast: RINGTONE_SET on
 * success, or ERROR with the exception's message.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Copies a track into the shared folder of a sound type, registers it in MediaStore and
// makes it the default ringtone, notification sound or alarm.
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must use
     * these exact strings.
     */
    private static final String PREFIX = "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped, and no broadcast goes out for it.
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the intent carries no type, TYPE_RINGTONE is used.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as the success broadcast and is replaced by an ERROR intent if the copy or the
        // settings write throws.
        Intent result = new Intent(ACTION_RINGTONE_SET);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, folder, type));
        } catch (IOException | SecurityException e) {
            // The message extra is null when the exception carries no message. A refused settings
            // write, which throws SecurityException, ends here the same way as a failed copy.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // A receiver only matches if its filter lists CATEGORY_DEFAULT, because every category on
        // the intent must be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the track into the shared folder of its sound type, registered in MediaStore
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened by path, under the folder when it is non-empty: folder "f" and uri
        // "a.mp3" give "f/a.mp3". Any other item is fetched from item.uri over HTTP.
        if (item.isAsset()) {
            in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // The try-with-resources below has not been entered yet, so the connection has to
                // be released here before the exception is rethrown.
                connection.disconnect();
                throw e;
            }
        }

        try (InputStream input = in) {
            ContentValues values = new ContentValues();
            // The file name is the last path segment of item.uri, for both assets and URLs.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Notifications and alarms go to their own shared folders. Any other type, ringtone
            // included, goes to the Ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_NOTIFICATION) ?
                    Environment.DIRECTORY_NOTIFICATIONS : (type == RingtoneManager.TYPE_ALARM) ?
                    Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // For the three named types exactly one of these three flags is true; for any other
            // type none of them is.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null Uri means no row was created. Throwing IOException sends this case down the
            // same error path as a failed read.
            if (uri == null)
                throw new IOException("MediaStore did not register " + item.uri);

            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies 8 KiB at a time until read returns -1 at the end of the stream.
                while ((count = input.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } catch (IOException e) {
                // Deletes the partly written row so that no broken entry stays in MediaStore.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            // Runs after the input stream has been closed. In the HTTP case it releases the
            // connection on every way out of the try, success or failure.
            if (connection != null)
                connection.disconnect();
        }
    }
}
