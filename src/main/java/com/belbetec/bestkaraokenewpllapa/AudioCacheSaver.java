package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache index held by AudioCacheService.getCacheMap(FILENAME) to that file.
public class AudioCacheSaver extends IntentService {

    // Not the download notification's id, which AudioCacheService keeps while it downloads
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        goForeground(this);
        String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
        String action = "com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheService.getCacheMap(filename).write(this, filename);
        } catch (IOException e) {
            action = "com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // A service started with startForegroundService must show a notification (Android 8+);
    // the "audio_cache" channel is created by AudioCacheService
    static void goForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new Notification.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }
}
