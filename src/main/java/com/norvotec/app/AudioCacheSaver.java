/*
 * Handles one save request at a time on the IntentService worker thread. It shows a foreground
 * notification, looks up the map stored under the requested name, and writes it with
 * AudioCacheMap.write, which snapshots the entries before the disk write. The result goes out as a
 * local broadcast with FILENAME, and the foreground state ends after that.
 */
package com.norvotec.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService stores under FILENAME to the app-private file of that
 * name, then broadcasts SAVED, or ERROR when no such map is stored or the write fails. It is
 * started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The plain notification that the saver and the updater show while they work.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This is called before any work, so the service is in the foreground for the whole write,
        // as a service started with startForegroundService has to be soon after it starts.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        String filename = intent.getStringExtra("com.norvotec.app.extra.FILENAME");
        // The result stays ERROR unless write returns, which also covers the case where no map is
        // stored under the name.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e) { /* sent as ERROR */ }
        }
        Intent broadcast = new Intent("com.norvotec.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norvotec.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification, after the broadcast is sent.
        stopForeground(true);
    }
}
