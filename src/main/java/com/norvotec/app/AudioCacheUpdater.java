/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, under a
 * foreground notification like the saver's. It picks a map, sets the downloaded item's file name,
 * presence and status in that order, and writes the whole map back to the named file. A map read
 * from the file is never stored with AudioCacheService, so it lasts only for this request.
 */
package com.norvotec.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one selected now. SET_DOWNLOADED
 * marks KEY present and DOWNLOADED, with its file at PATH, in the map of AUDIO_CACHE_FILENAME
 * (the stored one, else the one in its file, else a new one) and writes that file. Then
 * broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, returns before startForeground, and no broadcast is
        // sent.
        if (intent == null || !"com.norvotec.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        String filename = intent.getStringExtra("com.norvotec.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norvotec.app.extra.KEY");
        String path = intent.getStringExtra("com.norvotec.app.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // Only a missing file counts as a new, empty cache; any other read failure
                    // reaches the outer catch and gives ERROR.
                    map.read(this, filename);
                }
                catch (FileNotFoundException e) { /* a new cache file */ }
            }
            // Only the name is kept, because the map joins file names with its own cache folder in
            // getPath.
            map.setFileName(key, new File(path).getName());
            map.setExists(key, true);
            // Status goes last because setStatus calls the map's status listener, which then finds
            // the file name and exists flag already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            broadcast = new Intent("com.norvotec.app.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent);
        }
        catch (IOException e) {
            broadcast = new Intent("com.norvotec.app.AudioCacheUpdater.broadcast.ERROR");
            // ERROR carries only KEY, unlike SAVED, which copies every extra of the request.
            broadcast.putExtra("com.norvotec.app.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
