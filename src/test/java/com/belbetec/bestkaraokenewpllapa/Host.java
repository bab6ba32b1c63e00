package com.belbetec.bestkaraokenewpllapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Does the host's part under Robolectric, which records startService, bindService and PendingIntent.send instead of
// running them: creates the app's services, answers bindService with the service's own binder, hands each recorded
// started-service intent to its service and runs the loopers. Media players and the tag reader get what a device's
// decoder would read from the sample tracks: the duration and the tags.
final class Host {
    static final int TRACK_DURATION = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tagTracks(R.array.Audio539865_track_files, R.array.Audio539865_track_types, "Audio539865/playlist_981405_845159_539865/");
        tagTracks(R.array.Audio539863_track_files, R.array.Audio539863_track_types, "");
        // AudioService is the one service the screens bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    // The tags a device's decoder would read from the asset and remote tracks
    private void tagTracks(int filesRes, int typesRes, String assetFolder) {
        String[] files = app.getResources().getStringArray(filesRes);
        String[] types = app.getResources().getStringArray(typesRes);

        for (int i = 0; i < files.length; i++) {
            DataSource source;

            if ("asset".equals(types[i])) {
                try (AssetFileDescriptor afd = app.getAssets().openFd(assetFolder + files[i])) {
                    source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else if ("url".equals(types[i])) {
                source = DataSource.toDataSource(files[i]);
            } else {
                continue;
            }

            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + (i + 1));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + (i + 1));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "200" + i);
        }
    }

    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);

        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }

        return serviceClass.cast(controller.get());
    }

    // Hands the started intents to their services and runs the loopers until nothing is left to do
    void settle() {
        for (int round = 0; round < 100; round++) {
            boolean delivered = false;
            Intent intent;

            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                delivered = true;
            }

            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            }

            shadowOf(Looper.getMainLooper()).idle();

            if (!delivered && shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
