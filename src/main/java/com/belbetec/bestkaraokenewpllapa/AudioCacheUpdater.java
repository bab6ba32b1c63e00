package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Records a finished download (KEY, PATH) in a cache index other than the current one.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.goForeground(this);
        String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.KEY");
        String action = "com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.SAVED";
        try {
            // the copy held in memory, if any, else the file
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setPath(key, intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.PATH"));
            map.setFinalized(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            action = "com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.ERROR";
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the answer
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
