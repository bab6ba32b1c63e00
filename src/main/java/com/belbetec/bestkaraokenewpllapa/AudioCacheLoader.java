/*
 * Loads a saved cache index on a worker thread. The FILENAME extra names a private app file, and
 * its map is stored through AudioCacheService.putCacheMap. The outcome goes out as a local LOADED,
 * FILE_NOT_FOUND or ERROR broadcast.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the cache index FILENAME and hands it to AudioCacheService.putCacheMap.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.ERROR";
        }
        // FILENAME and MERGE_AND_DELETE go back with the answer
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
