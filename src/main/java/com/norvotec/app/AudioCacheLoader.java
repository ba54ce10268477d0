/*
 * Runs one load request at a time on the IntentService worker thread. It looks up the map stored
 * for the file name, reads the file into it, and publishes a new map only after the read succeeds,
 * so a failed read never leaves a new empty map stored. The outcome goes out as a local broadcast
 * whose action ends in the result name.
 */
package com.norvotec.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into the map that AudioCacheService stores under that name,
 * keeping the entries already in it, and stores a new map where none is stored. Then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap stored = AudioCacheService.getCacheMap(filename);
        try {
            AudioCacheMap map = stored != null ? stored : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, filename);
            // A stored map is already visible to other threads and gains the read entries in
            // place, so only a new map needs storing.
            if (stored == null) {
                AudioCacheService.putCacheMap(filename, map);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to report
            // FILE_NOT_FOUND rather than ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            // This includes a truncated file or an unknown status name, which read turns into
            // IOException.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.norvotec.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvotec.app.extra.FILENAME", filename);
        broadcast.putExtra("com.norvotec.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norvotec.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
