/*
 * Keeps the in-memory audio cache map for the selected cache file and drives helper services
 * through local broadcasts: downloads go to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and download records for cache files that are not selected go to
 * AudioCacheUpdater. Requests arrive as start actions in onStartCommand or as calls from bound
 * clients, and four inner receivers registered in onCreate turn the helpers' result broadcasts
 * back into map updates and AudioCache broadcasts. The state these paths share is the selected map
 * and its name, a static registry of maps by file name that startSave fills and the loader
 * receiver reads, the set of pending download URLs with a count of foreground downloads, and
 * timestamps that decide whether a save is due. When the count of active downloads falls back to
 * zero, the map is saved if it changed and the foreground notification is removed.
 */
package com.norvotec.app;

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
 * The CacheService methods below all read or change the map held in cacheMap, so after selectCache
 * switches maps they act on the newly selected cache. Once onDestroy has set that map to null,
 * they fall back to empty results or do nothing.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * Each receiver field is non-null only between its registration in onCreate and its removal in
     * onDestroy; the null checks in onCreate keep a second registration of the same receiver out.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file the saver is writing, or empty when no save runs. startSave drops a
     * second request for the same name while it is set, and saver results for any other name are
     * ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or empty. startLoad drops a request for a name
     * already here, and loader results that are not merges are matched against it.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end; each of the saver receiver's three outcomes
     * starts it and resets it to empty.
     */
    private String queuedLoadFilename = "";
    /**
     * Name of the selected cache file whose map is in cacheMap, set by selectCache.
     * requestDownload sends it along as AUDIO_CACHE_FILENAME so that download results can later be
     * matched back to this selection.
     */
    String currentFilename = "";
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
     * nothing may send before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URLs whose download this service is waiting on. It is null rather than empty when nothing is
     * pending: every removal resets it to null once it empties, and addPendingDownload creates it
     * again.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it, and each end event for a pending key lowers it, clamped at zero; reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Registry of maps by cache file name, shared by every instance of this service and created
     * lazily by putCacheMap. As a static field it outlives any one service instance, and onDestroy
     * does not clear it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Time for the most recent change to the cache map.
    private long lastChangeTime = 0;
    // Start time of the most recent successful save.
    private long lastSaveTime = 0;
    // Time at which the running save started.
    private long saveStartTime = 0;

    /**
     * Set in onCreate; used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress post changes only the text
     * and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Reports the result of deleting a cached file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // The map calls this with the key, the file path and whether deletion worked. Success
        // becomes a DELETED broadcast; failure becomes an ERROR broadcast carrying the key and a
        // formatted message that names the path.
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs during construction, before onCreate, with the default size from getDefaultCacheSize.
     * deleteListener is declared above, so it is already set here, but cacheItemListener is
     * declared further down and is still null at this point, which is why onCreate attaches the
     * status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Turns FileDownloader broadcasts into updates of the selected map. An event is acted on only
     * when it was started for the current cache file or its URL is already cached in the selected
     * map; DOWNLOADED events for other cache files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norvotec.app.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the selected cache file; a missing
            // AUDIO_CACHE_FILENAME counts as another file.
            boolean currentKey = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            // Marks the item as downloading and records it as pending, so that its later end event
            // lowers activeDownloads.
            if ("com.norvotec.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentKey || cacheMap.isCached(key))) {
                    String filename = intent.getStringExtra("com.norvotec.app.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // A URL that requestDownload already added stays a single entry, since
                    // pendingDownloads is a set.
                    addPendingDownload(key);
                    broadcastDownloading(key, filename);
                }
            }
            // Starts a new if/else chain after the DOWNLOADING check; an action equals at most one
            // of these strings, so only one branch runs per broadcast.
            if ("com.norvotec.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentKey || cacheMap.isCached(key)) {
                        String filename = intent.getStringExtra("com.norvotec.app.extra.TO_PATH");
                        // The file is flagged present before the status moves to DOWNLOADED.
                        cacheMap.setExists(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Forward the event and any autoplay request.
                        boolean autoplay = intent.getBooleanExtra("com.norvotec.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norvotec.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send() throws CanceledException when the PendingIntent has
                                    // been cancelled; the catch drops only the autoplay, and the
                                    // rest of the event is still handled.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { /* autoplay target is gone */ }
                            }
                        }
                        // Decided before the key is removed below, because isPendingDownload would
                        // be false afterwards. A result for the current cache file counts even if
                        // its key was never recorded.
                        boolean isPending = currentKey || isPendingDownload(key);
                        // Resetting to null when empty keeps the form, null meaning none pending,
                        // that addPendingDownload and isPendingDownload rely on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        // Only downloads counted by showForegroundNotification lower the counter.
                        // Example: two requests raise it to 2; the first DOWNLOADED takes it to 1
                        // and nothing else happens; the second takes it to 0, saves the map if it
                        // changed and removes the notification, since stopForeground(true) also
                        // clears it. The clamp keeps extra end events from driving it below zero.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded through the updater.
                    if (!currentKey) {
                        // Hands the result to AudioCacheUpdater so that the other cache file's
                        // record is updated although that file is not selected. This runs even
                        // when the key was also found in the selected map and handled above.
                        String filename = intent.getStringExtra("com.norvotec.app.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (filename != null && !filename.isEmpty()) {
                                    // ContextCompat.startForegroundService starts a foreground
                                    // service from Android O on and falls back to startService
                                    // before that.
                                    Intent addIntent = new Intent("com.norvotec.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast,
                                        // including AUTOPLAY and AUTOPLAY_INTENT; the three puts
                                        // after it then set or replace the cache filename, KEY and
                                        // PATH.
                                        addIntent.putExtras(intent.getExtras());
                                    }
                                    addIntent.putExtra("com.norvotec.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    addIntent.putExtra("com.norvotec.app.extra.KEY", key);
                                    addIntent.putExtra("com.norvotec.app.extra.PATH", filename);
                                    ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.norvotec.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the shared notification's text and bar; neither the map nor the
                // download counter changes here.
                String key = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentKey || cacheMap.isCached(key))) {
                    long progress = intent.getLongExtra("com.norvotec.app.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.norvotec.app.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.norvotec.app.extra.TO_PATH");
                    // Show just the file name on notifications, not the whole path.
                    if (filename != null) {
                        // Tries '/' first and falls back to '\' only when there is no '/'.
                        // Example: "dir/track.mp3" becomes "track.mp3", and a name with neither
                        // separator is shown whole.
                        int lastSlash = filename.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = filename.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filename = filename.substring(lastSlash + 1);
                        }
                    }
                    else {
                        filename = "";
                    }
                    // The byte counts become the bar's maximum and current value; 2,000 of 8,000
                    // bytes shows a quarter-filled bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Using the same id as startForeground replaces the foreground notification in
                    // place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.norvotec.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentKey || cacheMap.isCached(key))) {
                    // Marks the item CANCELLED and, if this download was counted, releases its
                    // slot the same way DOWNLOADED does, but with no result broadcast.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (currentKey || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.norvotec.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentKey || cacheMap.isCached(key))) {
                    // Marks the item ERROR; a non-empty ERROR_MESSAGE is forwarded through the
                    // one-argument form, otherwise the ERROR broadcast carries an empty FILE.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.norvotec.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    // Releases a counted download's slot exactly as the CANCELLED branch does.
                    if (currentKey || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the selected one. Keys are matched only against pendingDownloads, never against the selected
     * map, and an empty or missing KEY ends handling at once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvotec.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String filename = intent.getStringExtra("com.norvotec.app.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.norvotec.app.extra.AUTOPLAY", false);
                // The autoplay request travels with the updater's result, so playback is triggered
                // here rather than by the downloader receiver.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.norvotec.app.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) { /* autoplay target is gone */ }
                    }
                }
                // A counted download releases its slot and may end foreground mode; a key that is
                // not pending still gets its DOWNLOADED broadcast from the else branch.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, filename);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, filename);
                }
            }
            else if ("com.norvotec.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Cancellation only releases a counted slot; nothing is broadcast for it.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.norvotec.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norvotec.app.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Errors release a counted slot the same way and broadcast nothing.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each is applied only when FILENAME equals savingFilename,
     * so results for any other save are ignored; every outcome clears savingFilename, which lets
     * the next startSave for that name through, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvotec.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Set only on success, so a cancelled or failed save leaves hasPendingChange
                    // true and the next check saves again. The start time is taken, so a change
                    // made while the save ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Listeners hear SAVED with the saved file name.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load queued while the save ran starts now; startLoad already clears
                    // queuedLoadFilename when the names match, and the next line clears it in any
                    // case.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.norvotec.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save reports CANCELLED with the file name.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.norvotec.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save reports an ERROR broadcast without the file name.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in three ways: a MERGE_AND_DELETE load folds the current
     * map into the loaded one and removes the loaded file, a load of the selected file merges into
     * place through selectCache, and a load of another file only reports. Merge results bypass the
     * loadingFilename check and never clear it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvotec.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A LOADED result that is not a merge and names neither the selected file nor
                    // the loading file changes nothing.
                    if (intent.getBooleanExtra("com.norvotec.app.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current cache into the loaded one, keep it under the
                        // current file name and delete the old file.
                        boolean switchedCaches = false;
                        // Without this check, a merge load of the selected file would register the
                        // map under that name and then delete that same file below.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // If cacheMaps holds no map under the loaded name, nothing changes and
                            // nothing is broadcast.
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);
                            if (loadedCacheMap != null) {
                                // Takes over this service's listeners, so deletes and status
                                // changes in the adopted map reach the broadcasts and stamp
                                // lastChangeTime.
                                loadedCacheMap.deleteListener = deleteListener;
                                loadedCacheMap.statusListener = cacheItemListener;
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    // merge is called on the loaded map with the current map as
                                    // its argument; the identity check keeps a map from being
                                    // merged into itself.
                                    loadedCacheMap.merge(cacheMap);
                                }
                                cacheMap = loadedCacheMap;
                                // Registers the merged map under the current name, so
                                // getCacheMap(currentFilename) returns it from now on.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted in the background, and
                                // DeleteCallback does nothing with the result.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteCallback(AudioCacheService.this, path))
                                            .execute(path);
                                }
                                // Records in preferences that this file is gone, whether or not
                                // the delete has finished.
                                markNotFound(AudioCacheService.this, filename);

                                // Removes the loaded name from the registry; the map itself stays
                                // reachable under currentFilename.
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                switchedCaches = true;
                            }
                        }
                        if (switchedCaches) {
                            // Stamping the change time makes hasPendingChange true, so the merged
                            // map is written at the next saveIfChanged or ONLY_IF_CHANGED save.
                            // The LOADED broadcast names the merged-in file, not the current one.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Merge with any stored map for this filename so nothing is lost.
                        // The stored map, just filled by the loader, takes in whatever was
                        // collected in memory while it loaded.
                        selectCache(filename, true);
                        // Drops a queued load of the same file, since it has just been loaded.
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // Marks the map changed so the merged state is saved later; with
                        // lastSaveTime at 1,000 and now at 2,000, hasPendingChange returns true.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache runs; if loadingFilename still named this
                        // file, a startLoad inside selectCache would find the name already loading
                        // and do nothing.
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // A file that is not selected stays in cacheMaps for a later selectCache.
                        broadcastLoaded(filename);
                        // Clearing the name lets a later startLoad of the same file run again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.norvotec.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                // Only the load this service is waiting on is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.norvotec.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                // For a merge load a missing file is only recorded in preferences; nothing is
                // broadcast and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.norvotec.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file for the awaited load is reported as a plain ERROR.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.norvotec.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                // Errors during a merge load are ignored entirely.
                if (intent.getBooleanExtra("com.norvotec.app.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Android creates services through a public no-argument constructor; field initializers,
     * including the one that builds cacheMap, run before this empty body.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this instance, through which
        // bound clients reach the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below and before any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" matches the
        // builder in getNotificationBuilder, and the channel is low importance, kept off the lock
        // screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only when it is null or the shared AudioCacheMap.EMPTY value.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because cacheItemListener was still null when the field initializer built
        // the first map.
        cacheMap.statusListener = cacheItemListener;
        // Each receiver is created and registered only while its field is null. Its filter
        // includes CATEGORY_DEFAULT; an intent matches only if every category it carries is in the
        // filter, so broadcasts with no category or only that one are delivered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvotec.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norvotec.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norvotec.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norvotec.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norvotec.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvotec.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norvotec.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norvotec.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty, meaning no save is running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvotec.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norvotec.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norvotec.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norvotec.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts empty, meaning no load is running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvotec.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norvotec.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norvotec.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start actions: SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * FILENAME is empty, DOWNLOAD and DELETE act on the selected map, and START and SET_ITEM do
     * nothing here. START_NOT_STICKY tells the system not to recreate the service after killing it
     * unless start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent.getAction();
        // START and SET_ITEM need no further work.
        if (!action.equals("com.norvotec.app.AudioCache.action.START")) {
            if (action.equals("com.norvotec.app.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                // If no filename was passed in and we already have a value for the current
                // filename, use that.
                if ((filename == null || filename.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED the save happens only when a change came after the start of
                // the last successful save: a change at 5,000 after a save started at 4,000 saves,
                // a change at 3,000 does not. Without the flag the request goes straight to
                // startSave's own checks.
                boolean onlyIfChanged = intent.getBooleanExtra("com.norvotec.app.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasPendingChange()) {
                    saveFile(filename);
                }
            }
            else if (action.equals("com.norvotec.app.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
                // If no filename was passed in and we already have a value for the current
                // filename, use that.
                if ((filename == null || filename.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Only loads; startLoad ignores an empty name or one already loading, and the
                // selection in currentFilename is left unchanged.
                startLoad(filename);
            }
            else if (!action.equals("com.norvotec.app.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.norvotec.app.AudioCache.action.DOWNLOAD")) {
                    String url = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.norvotec.app.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.norvotec.app.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.norvotec.app.extra.AUTOPLAY_INTENT");
                    // The boolean result of requestDownload is not reported back to the sender of
                    // the intent.
                    requestDownload(url, overwrite, autoplay, autoplayIntent);
                }
                else if (action.equals("com.norvotec.app.AudioCache.action.DELETE")) {
                    String url = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
                    deleteCachedFile(url);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and posts the foreground notification under the
     * same id used for progress, so only one such notification is visible however many downloads
     * run.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the selected map under currentFilename only when something changed after the start of
     * the last successful save; startSave itself ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasPendingChange()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the selected map under the given name, which may differ from currentFilename.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The cacheMap parameter shadows the field. The map is registered in cacheMaps under the name,
     * and the saver intent carries only that name. A request for a name already being saved is
     * dropped, not queued; saveStartTime is taken here so the SAVED handler can copy it into
     * lastSaveTime.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.norvotec.app.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name that is not already loading and records it in
     * loadingFilename, which the loader receiver matches results against. The loader is started
     * with startService, whereas saves use startForegroundService.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norvotec.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry, since ConcurrentHashMap rejects null values; a null or empty
     * name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Makes filename the current cache. With no stored map it creates an empty one, registers it
     * and starts a load, whose LOADED result for the current file later calls this again with
     * merge true; the previous map is then replaced without merging. With a stored map it adopts
     * it, taking over both listeners, after merging the outgoing map in when asked.
     * currentFilename is set last in both cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Listen for changes.
            cacheMap.statusListener = cacheItemListener;
            putCacheMap(filename, cacheMap);
            // Start loading this cache file.
            startLoad(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheItemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a completed
     * load stamps lastChangeTime. A change made during a save stays later than that save's start
     * time and remains pending.
     */
    private boolean hasPendingChange() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use, since it is null whenever nothing is pending.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Null-safe: a null URL or a null set both give false.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Download entry for bound clients, with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return requestDownload(url, false, false, null);
    }

    /**
     * Built once for the "audio_cache" channel. setOnlyAlertOnce and setOngoing keep repeated
     * progress posts silent and undismissable; callers set the content text before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * Returns true when the URL is already pending, when a cached file still exists, or when a
     * download was started. Returns false for an empty URL, no map, or no storage.
     */
    public final boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already waiting returns at once, so repeated requests do not raise activeDownloads
        // again.
        if (isPendingDownload(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // Unless overwriting, reuse a cached file that still exists.
            if (!overwrite && cacheMap.hasEntry(url)) {
                // If the file recorded for the entry is gone, the entry is reused and the URL is
                // downloaded again below.
                String path = cacheMap.getPath(url);
                boolean exists = new File(path).exists();
                if (exists) {
                    // An existing file is marked READY and reported as ALREADY_IN_CACHE without
                    // any download.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // With storage available, the item is marked QUEUED, the map's directory is created if
            // missing, and a file name is assigned so that getPath returns the target passed as
            // TO_PATH.
            if (StorageHelper.isStorageAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory())
                        .mkdirs();
                String fileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norvotec.app.extra.FROM_URI", url);
                intent.putExtra("com.norvotec.app.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.norvotec.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norvotec.app.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell, even after another cache is selected, which
                // cache file a result belongs to.
                intent.putExtra("com.norvotec.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norvotec.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.norvotec.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.norvotec.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Reject HTML pages served in place of audio.
                unacceptableMimeTypes.add("text/html");
                // The list goes to the downloader under UNACCEPTABLE_MIME_TYPES with "text/html"
                // as its only entry.
                intent.putStringArrayListExtra("com.norvotec.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Only this path counts a download: the notification and counter come first, then
                // the downloader is started and the URL recorded, so each true return from here
                // adds exactly one to activeDownloads.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }
        // Reached with a null map, an empty URL or no available storage.
        return false;
    }

    /**
     * Returns true as soon as the selected map has an entry and storage is available, before any
     * background delete finishes; the outcome arrives by broadcast. A file already missing just
     * resets the entry to absent and READY without a DELETED broadcast. The callback reads the
     * cacheMap field when it runs, not the map current at the call.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && StorageHelper.isStorageAvailable()
                && cacheMap.hasEntry(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                // Try to delete the file from the disk if it exists.
                boolean exists = new File(path).exists();
                if (exists) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                cacheMap.setExists(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setExists(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when no map is held, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Returns CacheItem.empty() when no map is held.
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem item = CacheItem.empty();
        if (cacheMap != null) {
            item = cacheMap.getItem(url);
        }
        return item;
    }

    /**
     * isCached and hasCacheEntry ask the map different questions: FileDownloaderReceiver uses
     * isCached to accept events, while requestDownload and deleteCachedFile use hasEntry.
     */
    public final boolean isCached(String url) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(url);
        }
        return cached;
    }

    public final boolean hasCacheEntry(String url) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.hasEntry(url);
        }
        return cached;
    }

    /**
     * Each setter below does nothing when no map is held.
     */
    public final void setItemFlag(String url, boolean itemExists) {
        if (cacheMap != null) {
            cacheMap.setExists(url, itemExists);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    /**
     * Returns an empty string when no map is held; otherwise the map's path for the URL.
     */
    public final String getItemPath(String url) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(url);
        }
        return path;
    }

    public final String getItemFileName(String url) {
        String fileName = "";
        if (cacheMap != null) {
            fileName = cacheMap.getFileName(url);
        }
        return fileName;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first so no helper result touches state during teardown, then
     * saves if changed, then detaches the listeners and drops the map. The save runs after
     * savingFilename was cleared, so an earlier save of that name cannot block it; its result
     * broadcast finds no receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Optional extra listener that is told of each status change after the broadcast; it is
     * checked for null first.
     */
    private CacheService.StatusListener statusListener;

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * is what makes hasPendingChange true, then broadcasts STATUS_CHANGE and forwards the change
     * to statusListener.
     */
    private CacheService.StatusListener cacheItemListener = new CacheService.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusDidChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size passed to every new AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; apply() writes in the background. A null or empty name is skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every AudioCache broadcast adds CATEGORY_DEFAULT and goes through LocalBroadcastManager, so
     * only receivers registered in this process see it.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FROM_URI", key);
        intent.putExtra("com.norvotec.app.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FROM_URI", key);
        intent.putExtra("com.norvotec.app.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FROM_URI", key);
        intent.putExtra("com.norvotec.app.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FROM_URI", key);
        intent.putExtra("com.norvotec.app.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The one-argument form puts the message in FILE. The two-argument form below puts it in
        // ERROR_MESSAGE and the key in FILE.
        intent.putExtra("com.norvotec.app.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures, where FILE holds the URL key rather than a path.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norvotec.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status must not be null, since its name() is sent as the STATUS string.
     */
    private void broadcastStatusDidChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.norvotec.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvotec.app.extra.STATUS", status.name());
        intent.putExtra("com.norvotec.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
