/*
 * Tracks which audio items have been downloaded for the currently selected cache file, and
 * coordinates the background services that download audio, load cache maps, save them and update
 * them. Requests arrive through onStartCommand actions or through direct calls from bound clients.
 * The service then starts the FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater services and learns their outcomes from local broadcasts, which four inner
 * receivers registered in onCreate handle. The receivers update the current AudioCacheMap and
 * re-announce results under AudioCache broadcast actions. A static registry keyed by cache
 * filename holds maps across instances, and a counter with a pending-key set decides when the
 * foreground notification is dropped and unsaved changes are written.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle: onCreate builds the notification channel and map and registers the receivers;
 * onDestroy unregisters them, saves if needed and detaches the callbacks from the map.
 */
public class AudioCacheService extends Service implements BackgroundTask {

    /**
     * Shared registry of cache maps keyed by cache filename. It stays null until the first
     * putCacheMap creates it, and getCacheMap returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Map for currentFilename. setCurrentFile and the merge branch of the loader receiver replace
     * it, and onDestroy sets it to null, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Optional extra observer; when non-null it receives each status change after the local
     * broadcast is sent.
     */
    private BackgroundTask.StatusCallback listener;
    /**
     * Attached to every map that becomes current. Each item state change stamps lastChangeTime,
     * which makes isUnsaved true, and then sends STATUS_CHANGE carrying the state enum name and
     * the item key.
     */
    private BackgroundTask.StatusCallback statusCallback = new BackgroundTask.StatusCallback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {

            //--- Notifier le status change via un broadcast
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.STATUS", status.name());
            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILE", filename);
            localBroadcast.sendBroadcast(intent);

            // Forwarding happens after the broadcast, so broadcast receivers see the change first.
            if (listener!=null){
                listener.onStatusChanged(filename,status);
            }
        }
    };


    /**
     * Each receiver stays null until onCreate registers it and goes back to null in onDestroy. The
     * null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver   downloaderReceiver;

    /**
     * Name of the load in flight. startLoader skips a request for the same name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match this name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaver will not start a second save of the same name, and
     * saver results that do not match it are ignored.
     */
    private String savingFilename;
    /**
     * Name of a load waiting for a save to finish. Each saver outcome starts it, and it is cleared
     * once startLoader or a LOADED result consumes it.
     */
    private String queuedFilename;

    /**
     * lastSaveTime is stamped only on a successful save, and lastChangeTime on every status change
     * or merge; isUnsaved compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Starts empty, so the first selectFile call takes the branch that merges items gathered
     * before any file was chosen.
     */
    private String currentFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads this service started and has not yet seen end. requestDownload
     * increments it; end events decrement it only for downloads counted as ours. Reaching zero
     * triggers a save and removes the foreground notification, and the value is clamped so it
     * never goes below zero.
     */
    private int activeDownloads;

    /**
     * Keys of downloads in flight. The field is null whenever the set would be empty, so every
     * removal sets it to null after the last key leaves, and isPendingDownload treats null as no
     * pending keys.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcast;

    /**
     * Given to each map that becomes current. A successful delete is announced as DELETED; a
     * failed one as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean success) {

            // fromUri becomes the FILE extra of the error broadcast, so listeners can match the
            // failure to the item.
            if (success){
                //--- send local broadcast
                broadcastDeleted(fromUri, path);
            }
            else {
                //--- broadcast error status
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file,path));

            }
        }

    };

    /**
     * Builds a map before onCreate runs. onCreate replaces it only if it is null or the shared
     * EMPTY instance, and then attaches the status callback.
     */
    public AudioCacheService() {
        queuedFilename = "";
        cacheMap = new AudioCacheMap(deleteListener);

    }

    /**
     * Handles FileDownloader broadcasts. A download is noncurrent when it was tagged with another
     * cache filename or with none; for such downloads the current map is touched only when it
     * reports the key as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean noncurrent;
            String cachename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.AUDIO_CACHE_FILENAME");

            // Example: with currentFilename "songs.cache", a broadcast tagged "songs.cache" gives
            // noncurrent false, while one tagged "other.cache" or carrying no tag gives noncurrent
            // true.
            if (cachename!=null && cachename.equals(currentFilename)) {
                noncurrent = false;
            }
            else {
                noncurrent = true;
            }

            // DOWNLOADING marks the item, records it as pending and relays the event as an
            // AudioCache DOWNLOADING broadcast. There is no return here, but the later action
            // checks cannot match the same action.
            if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");
                if (from!=null && from.length()>0 && (!noncurrent || cacheMap.isAvailable(from))) {
                    String toPath = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH");

                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);

                    // Adding a key requestDownload already added has no effect, because
                    // pendingDownloads is a set.
                    addPendingDownload(from);

                    //--- Broadcast the status change
                    Intent localintent = new Intent();
                    localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.DOWNLOADING");
                    localintent.addCategory(Intent.CATEGORY_DEFAULT);
                    localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", from);
                    localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(localintent);

                }

            }

            // DOWNLOADED finalizes the item, sets its state, fires any autoplay intent, settles
            // the bookkeeping for our downloads and relays the result. For noncurrent downloads it
            // also hands the result to AudioCacheUpdater so the owning file's map records it.
            if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");
                if (from!=null && from.length()>0) {
                    if (!noncurrent || cacheMap.isAvailable(from)) {
                        String toPath = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH");

                        //-- Mettre à jour le status du AudioCacheItem
                        cacheMap.setFinalized(from, true);
                        cacheMap.setState(from,CacheItem.CacheState.DOWNLOADED);
                        // The requester supplies the autoplay PendingIntent, and this service
                        // carries it through the downloader. If that intent has been cancelled,
                        // playback is skipped without error.
                        boolean autoplay = intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent play = intent.getParcelableExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }

                        // Ownership must be decided before the key is removed below, because after
                        // removal isPendingDownload returns false. Events for the current file
                        // always count as ours; events for other files count only when this
                        // service recorded them as pending.
                        boolean ours = false;
                        if (noncurrent) {
                            ours = isPendingDownload(from);
                        }
                        else {
                            ours = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //--- Broadcast the status change
                        broadcastDownloaded(from, toPath);

                        // Example: with two active downloads, the first completion leaves 1 and
                        // the notification stays. The second leaves 0, which triggers
                        // saveIfChanged and stopForeground(true), and that removes the
                        // notification.
                        if (ours) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For downloads tagged with another cache file, AudioCacheUpdater is started
                    // as a foreground service to record the path in that file's map. This runs
                    // even when the block above already updated the current map, and its outcome
                    // returns through AudioCacheUpdaterReceiver.
                    if (noncurrent) {
                        //--- mettre à jour la map du cache
                        String toPath = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH");
                        if (cachename!=null && !cachename.isEmpty() &&
                                from!=null && !from.isEmpty() &&
                                toPath!=null && !toPath.isEmpty()) {

                            Intent updater = new Intent("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, so the three explicit extras written after them
                                // take precedence on key clashes.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUDIO_CACHE_FILENAME", cachename);
                            updater.putExtra("com.belbetec.bestkaraokenewpllapa.extra.KEY", from);
                            updater.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }


                }
                return;
            }

            // PROGRESS refreshes the download notification with the last path segment of the
            // target file and the byte progress.
            if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");

                if (from!=null && from.length()>0) {

                    if (!noncurrent || cacheMap.isAvailable(from)) {

                        //--- Mettre à jour la progrssion du téléchargement
                        //- Update a foreground service notification
                        long progressBytes = intent.getLongExtra("com.belbetec.bestkaraokenewpllapa.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.belbetec.bestkaraokenewpllapa.extra.TOTAL_BYTES", 0);

                        String filename;

                        String toPath = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH");

                        if (toPath != null) {
                            // Example: "/x/audio/abc.mp3" gives "abc.mp3". "C:\a\b.mp3" has no
                            // slash, so the backslash is used and gives "b.mp3". "song" has
                            // neither separator and stays "song".
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = toPath.substring(pos + 1);
                            } else {
                                filename = toPath;
                            }
                        } else {
                            filename = "";
                        }

                        // The builder is the one used for startForeground, so title, icon and
                        // channel carry over. setProgress takes ints, so the long byte counts are
                        // cast.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // The same id as startForeground in requestDownload, so this replaces the
                        // content of the foreground notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);


                    }

                }
                return;
            }

            // CANCELLED sets the item state and does the same ownership and counter bookkeeping as
            // DOWNLOADED, but relays no AudioCache broadcast of its own.
            if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");

                if (from!=null && from.length()>0) {

                    if (!noncurrent || cacheMap.isAvailable(from)) {
                         cacheMap.setState(from, CacheItem.CacheState.CANCELLED);

                        // The same ownership rule as DOWNLOADED, evaluated before the key is
                        // removed from pendingDownloads.
                        boolean ours = false;
                        if (noncurrent) {
                            ours = isPendingDownload(from);
                        }
                        else {
                            ours = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (ours) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }

                return;
            }

            // ERROR sets the item state and relays a message, then does the same ownership and
            // counter bookkeeping.
            if ("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI");

                if (from!=null && from.length()>0) {

                    if (!noncurrent || cacheMap.isAvailable(from)) {

                        cacheMap.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is relayed together with the item key.
                        // Otherwise the generic broadcastError is sent, with an empty FILE and no
                        // message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localintent = new Intent();
                            localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.ERROR");
                            localintent.addCategory(Intent.CATEGORY_DEFAULT);
                            localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE", errorMessage);
                            localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILE", from);
                            localBroadcast.sendBroadcast(localintent);
                        } else {
                            broadcastError();
                        }

                        boolean ours = false;
                        if (noncurrent) {
                            ours = isPendingDownload(from);
                        }
                        else {
                            ours = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (ours) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

                return;

            }

        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater runs started for noncurrent downloads. Counters and
     * pending keys change only for keys still recorded as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {


                String key = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.PATH");

                    // The updater intent carries the downloader's original extras, so an autoplay
                    // request made with the download is honoured here as well.
                    boolean autoplay = intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    // A pending key is removed, announced and uncounted. A key that is not pending
                    // is still announced as downloaded, so listeners learn of the file either way.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        //--- broadcaste le fichier download même si le status ne peut etre
                        //--- mis à jour
                        broadcastDownloaded(key, path);
                    }

                }

                return;

            }

            // CANCELLED and ERROR from the updater only settle the bookkeeping for pending keys
            // and relay nothing.
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;

            }

            // Same bookkeeping as CANCELLED.
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;

            }


        }
    }

    /**
     * Handles AudioCacheSaver outcomes. Only results for savingFilename count. Each counted
     * outcome clears savingFilename and then starts any queued load, so a load waits until the
     * save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {

                    // Only a successful save stamps lastSaveTime. After a cancel or an error
                    // isUnsaved stays true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent localintent = new Intent();
                    localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.SAVED");
                    localintent.addCategory(Intent.CATEGORY_DEFAULT);
                    localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(localintent);


                    // Clearing lets startSaver accept this filename again, since it refuses a name
                    // equal to savingFilename.
                    savingFilename = "";

                    //--- faire un queue request si necessaire
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when the names match. The
                        // assignment below covers the case where startLoader skipped the name
                        // because it was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }


                }


            }

            else if ("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                // A cancelled save leaves the change timestamps untouched, so the data still
                // counts as unsaved.
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    //--- faire un queue request si necessaire
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }
            }

            else if ("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                // Error reports carry no filename, so listeners get the generic ERROR broadcast.
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    //--- faire un queue request si necessaire
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }

            }


        }
    }

    /**
     * Handles AudioCacheLoader outcomes of two kinds: merge-and-delete loads started by
     * loadAndMerge, and normal loads tracked through loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.MERGE_AND_DELETE", false);
                    // Merge branch: takes the map registered under filename, merges the current
                    // map's items into it and makes it current. It then registers it under
                    // currentFilename, deletes the file from disk in the background, marks the
                    // name as not found and drops it from the registry. If no map is registered,
                    // nothing changes and LOADED is not sent.
                    if (mergeAndDelete) {
                        //--- ajouter les plus recentes versions du cache dans
                        //--- le cache pour le filename specifie, éliminer le fichier

                        boolean merged = false;
                        // The current file is excluded because this branch deletes the named file
                        // from disk.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteListener = deleteListener;
                                    newMap.statusCallback = statusCallback;
                                    // mergeFrom runs on the loaded map with the current map as its
                                    // source. It is skipped when both are the same object or no
                                    // current map exists.
                                    if (newMap != cacheMap && cacheMap != null) {
                                        newMap.mergeFrom(cacheMap);
                                    }
                                    // From here on, the status and delete callbacks attached just
                                    // above report through this service.
                                    cacheMap = newMap;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }


                                //--- Supprimer le fichier du cache s'il existe
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and a failure is
                                // reported with the path as the key.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    //--- supprimer le fichier existant dans le background
                                    new FileDeleteTask(new FileDeleteTask.Callback() {

                                        @Override
                                        public void onResult(boolean success) {
                                            if (!success) {
                                                broadcastErrorFor(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }

                                    }).execute(new String[]{path});
                                }


                                //--- indiquer à SharedPref que le fichier est gone
                                markNotFound(AudioCacheService.this, filename);


                                // After this removal the static registry no longer holds the
                                // loaded map under filename; it stays reachable through cacheMap
                                // and its currentFilename entry.
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }

                        }

                        // Only a completed merge counts as a change. It stamps lastChangeTime so
                        // the next saveIfChanged writes the merged map, and it announces LOADED.
                        if (merged) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {

                        // Normal branch, which runs only for the current file. With merge true,
                        // setCurrentFile adopts the map registered under filename and merges in
                        // the items held in memory. If none is registered, it creates an empty map
                        // instead.
                        setCurrentFile(filename,true);

                        //--- Si ce filename est à queued, enlever le
                        if (filename.equals(queuedFilename)) {
                            // A load that has now completed should not be started again by a later
                            // saver outcome.
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after setCurrentFile, so a startLoader call made inside it
                        // for this same name is skipped by the loadingFilename check.
                        loadingFilename = "";

                    }

                }
                return;

            }

            // A cancel counts only for the tracked load; merge loads are never stored in
            // loadingFilename.
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            // For a merge load, the missing file is recorded so loadAndMerge will not ask for it
            // again. For the tracked normal load, a generic error is broadcast and tracking is
            // cleared.
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                // A null filename is ignored inside markNotFound.
                if (intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename!=null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
                return;
            }

            // Errors from merge loads are dropped silently; only the tracked normal load reports
            // an error.
            if ("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
                if (!intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.MERGE_AND_DELETE", false)
                        && filename!=null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";

                }
                return;

            }

        }
    }



    /**
     * The order matters: localBroadcast must exist before the receivers register, and the channel
     * must exist before any notification is posted on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent or received in this class goes through this in-process manager.
        localBroadcast = LocalBroadcastManager
                .getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so on earlier versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one in getNotificationBuilder. The channel is
            // low importance, hidden on the lock screen, and shows no badge, lights or vibration,
            // since progress updates are frequent.
            NotificationChannel channel = new NotificationChannel("audio_cache" ,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    channel.setShowBadge(false);
                    channel.enableLights(false);
                    channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //--- recréer la map si absente ou vide partagée
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            // The shared EMPTY instance is replaced, so state changes and callbacks land on a map
            // owned by this service.
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Status changes from this map now stamp lastChangeTime and are broadcast.
        cacheMap.statusCallback = statusCallback;

        // Each receiver listens for every end state of its worker under the DEFAULT category,
        // which the workers' broadcasts must carry to match.
        if (downloaderReceiver ==null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(
                        downloaderReceiver,
                        broadcastFilter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(
                        saverReceiver,
                        broadcastFilter);
                // savingFilename is reset at registration, so a stale name cannot block the first
                // startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver ==null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(
                        loaderReceiver,
                        broadcastFilter);
                // loadingFilename is likewise reset, so the first startLoader is not skipped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver ==null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.belbetec.bestkaraokenewpllapa.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(
                        updaterReceiver,
                        broadcastFilter);
            }
        }
    }

    /**
     * Bound clients receive the service instance through LocalBinder and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(this);

    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true ;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.START")) {

            //--- rien à faire

        }

        else if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
            if (filename==null || filename.length()==0  ){
                if (currentFilename != null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save; without it, the save always runs.
            boolean only_if_changed = intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isUnsaved()) {
                saveCache(filename);
            }

        }

        else if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME");
            if (filename==null || filename.length()==0  ){
               if (currentFilename != null && currentFilename.length()>0) {
                   filename = currentFilename;
               }
            }
            // LOAD_CACHE uses the same filename fallback as SAVE_CACHE; startLoader drops empty
            // names and repeats of the load in flight.
            startLoader(filename);

        }

        else if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.SET_ITEM")) {

            //--- rien à faire

        }

        else if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be absent, in which case requestDownload leaves it off the
            // downloader intent.
            requestDownload(intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI"),
                            intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.OVERWRITE",false),
                            intent.getBooleanExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT"));
        }

        else if (action.equals("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DELETE")) {
            // Deletion proceeds only under the conditions checked in deleteFromCache; its boolean
            // result is not used here.
            deleteFromCache(intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI"));
        }

        // Don't restart the service if it was terminated.
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map under currentFilename only when there are unsaved changes. Called
     * when the last download ends and in onDestroy.
     */
    private void saveIfChanged(){
        if (isUnsaved()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Starts the saver service, for saving the AudioCacheMap to disk storage
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);

    }

    /**
     * The save intent carries only the filename; the map is first put into the static registry
     * under that name. A second request for a name already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap){
        if (filename !=null && filename.length()>0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registration happens before the service starts, so the map is in the registry by
                // the time AudioCacheSaver runs.
                putCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Unlike the saver, the loader is started with a plain startService. A request for the name
     * already loading is skipped, and starting a queued name clears the queue.
     */
    final void startLoader(String filename){
        if (filename !=null && filename.length()>0 ) {
            if (!filename.equals(loadingFilename)) {

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
                loadingFilename = filename;

                startService(loadIntent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename="";
                }

            }
        }
    }


    /**
     * Empty names are ignored and a null map removes the entry. These checks also keep null values
     * out of the ConcurrentHashMap, which rejects them.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename!=null && filename.length()>0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap!=null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                }
                else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putCacheMap call, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename!=null && filename.length()>0 && AudioCacheService.cacheMaps!=null ) {
            return AudioCacheService.cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * filename must be non-null because length is called on it. Files flagged as not found and the
     * current file are skipped. loadingFilename is not set, so a merge load never interferes with
     * tracking of normal loads; its result arrives in the loader receiver's merge branch.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length()>0 ) {
            boolean notfound = false;
            if (filename.length()>0) {
                // Reads the flag that markNotFound writes under the key "notfound_" plus the
                // filename.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs!=null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                if (!filename.equals(currentFilename)) {

                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
                    loadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.MERGE_AND_DELETE", true);

                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * If a map is registered under filename, it gains this service's callbacks and, when merge is
     * true, the current map's items, and then becomes current. Otherwise an empty map is
     * registered and a load is requested.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        // Example: a first selection of "a.cache" with nothing registered creates an empty map,
        // registers it as "a.cache" and asks the loader to fill it.
        if (newCache==null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // Callbacks are reattached because a map from the registry may still hold those of an
            // earlier service instance.
            newCache.deleteListener = deleteListener;
            newCache.statusCallback = statusCallback;
            if (merge && cacheMap!=null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // currentFilename is updated last, after cacheMap, so the two always refer to the same
        // file once this returns.
        currentFilename = filename;

    }


    /**
     * filename must be non-null. Reselecting the current file does nothing. Switching from a named
     * file registers and saves the old map first and does not merge. The first selection, with no
     * current name, merges the items gathered so far into the new file.
     */
    public final void selectFile(String filename){
        if (filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // The old map goes into the registry before saveCache, so switching back later
                // finds it in memory.
                if (currentFilename!=null && currentFilename.length()>0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Reached either after the old file was saved or when there is no map at all; in both
            // cases nothing is merged.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms gives true; a save at 1200 ms gives false.
     * Both fields start at 0, so the result is false until the first change.
     */
    private boolean isUnsaved() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * The set is created lazily because every removal path sets it back to null once it is empty.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);

    }

    /**
     * Null-safe: a null key or a null set both give false.
     */
    final boolean isPendingDownload(String from) {
        return (pendingDownloads!=null && from!=null && pendingDownloads.contains(from));
    }

    /**
     * Uses the cache when possible, never forces a new download, and does not autoplay.
     */
    public final boolean requestDownload(String from) {
        return requestDownload(from, false, false, null);

    }

    /**
     * Built once and reused, so startForeground and the progress updates share the title, icon and
     * channel. setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when a cached copy exists, or when a new
     * download starts. Returns false for a null or empty key, a missing map, or when
     * CachePrefs.canDownload is false.
     */
    public final boolean requestDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){

        // Checked first, so repeated requests for a download in flight start no second download
        // and add no second count.
        if (isPendingDownload(from)) {
            return true;
        }

        if (cacheMap!=null && from!=null && from.length()>0 ) {
            // A cached entry whose file is missing on disk falls through to a new download below.
            if (!overwrite && cacheMap.isInCache(from)){
                String toPath = cacheMap.getPath(from);
                // The path is stored in the map, so a cached file is reused only while it still
                // exists.
                File file = new File(toPath);
                //--- le fichier est déja en cache
                if (file.exists()) {
                    //--- le fichier est déjà dans le cache
                    //--- marquer le comme ready, et broadcast la déclaration
                    //--- que le fichier serà bientôt loadé dans le player
                    cacheMap.setState(from, CacheItem.CacheState.READY);

                    Intent localintent = new Intent();
                    localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localintent.addCategory(Intent.CATEGORY_DEFAULT);
                    localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", from);
                    localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(localintent);

                    return true;
                }

            }

            // Order: mark QUEUED, make sure the directory exists, assign the new path, build the
            // request, count it, go foreground, start the downloader, then record the key as
            // pending.
            if (CachePrefs.canDownload()) {

                cacheMap.setState(from, CacheItem.CacheState.QUEUED);

                //--- Assurer que le repertoire séléctionné est présent
                File dir = new File(cacheMap.directory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                dir.mkdirs();

                //--- Allouer le filename unique
                String path = cacheMap.newPath(from);
                // The path is stored before the intent is built, which then reads it back from the
                // map.
                cacheMap.setPath(from, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", from);
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY", autoplay);
                // This tag lets the receivers recognise events for downloads started under another
                // cache file, the noncurrent case.
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent!=null) {
                    intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cache is consulted above. The
                // downloader is always told OVERWRITE false and writes to the path just assigned
                // by newPath.
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.belbetec.bestkaraokenewpllapa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Counted before going foreground; each matching end event in the receivers takes
                // it back off.
                activeDownloads +=1;

                // A foreground service must show a notification. The id matches the one used for
                // progress updates and is removed by stopForeground(true) when the count reaches
                // zero.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                addPendingDownload(from);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL only for items that are QUEUED or DOWNLOADING. The item is not changed here;
     * the resulting CANCELLED broadcast updates it and the counters.
     */
    public final void cancelDownload(String from){

        if (cacheMap!=null && from!=null && from.length()>0 ) {

            CacheItem.CacheState status = cacheMap.getState(from);
            // For any other state, including a missing entry, nothing is sent.
            if (status== CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                // The current cache filename travels with the request, as it did when the download
                // was started.
                Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", from);
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }

    }

    /**
     * Returns true whenever the entry is in the cache and downloads are allowed, even if the path
     * is empty or the file is already gone; the actual deletion result arrives later by broadcast.
     */
    public final boolean deleteFromCache(final String from) {
        if (cacheMap!=null &&
            from!=null && from.length()>0 &&
            CachePrefs.canDownload() &&
            cacheMap.isInCache(from)){

            //--- Delete le contenu
            final String path = cacheMap.getPath(from);
            // With an empty stored path, the entry is left unchanged.
            if (path!=null && path.length()>0) {

                File file = new File(path);
                //--- le fichier est ready à supprimer
                if (file.exists()) {
                    // Deletion runs in the background. On success the item is reset to unfinalized
                    // and READY and DELETED is broadcast; on failure an error with the path is
                    // broadcast.
                    new FileDeleteTask(new FileDeleteTask.Callback() {

                        public void onResult(boolean success) {
                            if (success) {
                                //--- supprimer l'information en cache
                                cacheMap.setFinalized(from,false);
                                cacheMap.setState(from, CacheItem.CacheState.READY);

                                broadcastDeleted(from,path);

                            }
                            else {
                                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
                            }

                        }

                    } ).execute( new String[]{ path } );

                }
                else {
                    // A file already missing from disk needs no background task, so the entry is
                    // reset at once and no DELETED broadcast is sent.
                    cacheMap.setFinalized(from,false);
                    cacheMap.setState(from,CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Returns CacheItem.empty() when there is no map, as after onDestroy, so callers always get an
     * item.
     */
    public final CacheItem getCacheItem(String key){
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no current map.
     */
    public final boolean isAvailable(String from) {
        if (cacheMap!=null) {
            return cacheMap.isAvailable(from);
        }
        else {
            return false;
        }
    }

    /**
     * Returns false when there is no current map.
     */
    public final boolean isInCache(String from) {
        if (cacheMap!=null) {
            return cacheMap.isInCache(from);
        }
        else {
            return false;
        }
    }

    /**
     * Does nothing when there is no current map.
     */
    public final void setFinalized(String from, boolean finalized) {
        if (cacheMap!=null) {
            cacheMap.setFinalized(from,finalized);
        }
    }

    /**
     * Does nothing when there is no current map; progress is stored in the map only and does not
     * refresh the notification.
     */
    public final void setProgress(String from, int prog) {
        if (cacheMap!=null) {
            cacheMap.setProgress(from,prog);
        }
    }


    /**
     * Goes through the map, so the status callback stamps a change and broadcasts it.
     */
    public final void setItemStatus(String from, CacheItem.CacheState status) {
        if (cacheMap!=null) {
            cacheMap.setState(from, status);
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCachedPath(String from) {
        if (cacheMap!=null) {
            return cacheMap.getPath(from);
        }
        return "";
    }

    /**
     * Joins fileName to the current map's directory; returns an empty string when there is no map.
     */
    public final String getCachePath(String fileName) {
        if (cacheMap!=null) {
            return new File(cacheMap.directory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no worker result can reach a map about to be detached.
     * The save runs before cacheMap is set to null, because startSaver needs the map.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver!=null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }

        if (loaderReceiver!=null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }

        if (updaterReceiver!=null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        // Registers the map and starts AudioCacheSaver only if there are unsaved changes; the
        // result is no longer received because the receivers are gone.
        saveIfChanged();

        // The map may remain in the static registry, so its callbacks are cleared to stop it from
        // calling into this destroyed instance.
        if (cacheMap!=null){
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;

        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent for completed downloads, from both the downloader and the updater paths, with the item
     * key and file path.
     */
    final void broadcastDownloaded(String key,String path) {
        Intent intent = new Intent();
        intent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI",key);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH",path);

        localBroadcast.sendBroadcast(intent);

    }
    /**
     * Sent after a current-file load or a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent localintent = new Intent();
        localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.LOADED");
        localintent.addCategory(Intent.CATEGORY_DEFAULT);
        localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localintent);
    }

    /**
     * Used for cancelled loads and saves; only the filename is carried.
     */
    final void broadcastCancelled(String filename) {
        Intent localintent = new Intent();
        localintent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.CANCELLED");
        localintent.addCategory(Intent.CATEGORY_DEFAULT);
        localintent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localintent);
    }


    /**
     * Sent from the map's delete listener and from deleteFromCache with the key and the removed
     * path.
     */
    final void broadcastDeleted(String from,String path) {
        // Send a local broadcast
        Intent intent = new Intent();
        intent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI",from);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TO_PATH",path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when no specific text is available.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();

        localIntent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.ERROR");

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILE","");

        // Broadcasts the Intent to receivers in this app.
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Error tied to an item key, or to a path for cache-file deletions, with a message for
     * display.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.belbetec.bestkaraokenewpllapa.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FILE", key);

        // Broadcasts the Intent to receivers in this app.
        localBroadcast.sendBroadcast(intent);

    }

    /**
     * Records under "notfound_" plus the filename that a cache file is missing, which makes
     * loadAndMerge skip it. No method here ever clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes asynchronously, so a read immediately afterwards through the
                    // same preferences object already sees the flag.
                    editor.apply();
                }
            }
        }
    }

}
