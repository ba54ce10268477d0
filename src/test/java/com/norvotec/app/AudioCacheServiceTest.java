/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server and check the
 * broadcasts, notifications, files and saved maps it produces. Each test starts services through a
 * list of controllers that tearDown destroys. Every worker the service starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) is run by hand with runNext, on the test
 * thread and in the order the test expects. Broadcasts are gathered by short name in the
 * broadcasts list. The main looper is idled after each step so queued local broadcasts reach both
 * the service and the test receiver.
 */
package com.norvotec.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's broadcast actions; the receiver cuts it off so tests compare short
     * names such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.norvotec.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.norvotec.app.extra.";
    /**
     * Body served for every .mp3 path, so a finished download's file length and last progress
     * value are both 20000.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Controllers of every service a test started, kept so tearDown can destroy them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to any code under test that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Intents that carry the default category match only a filter that lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which is read back below to build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get the audio body as audio/mpeg, and any other path gets an
            // HTML page. Paths starting with /missing answer 404, so both failure cases in
            // failedDownloadsEndInError come from this handler.
            boolean audio = path.endsWith(".mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Services left running would still take the broadcasts of the next test.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService startService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Returns the service of the controller just added.
        return services.get(services.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AudioCacheService service) {
        // The binder that onBind returns hands out the service object itself, so tests call its
        // methods directly as a bound client would.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * A bound service with the cache file selected, after the loader that this starts has run.
     */
    private AudioCacheService startServiceWithCache(String filename) throws Exception {
        AudioCacheService service = bind(startService());
        // Selecting a cache file starts an AudioCacheLoader, which has to be run before the map
        // holds the saved entries.
        service.selectCache(filename, false);
        runNext(AudioCacheLoader.class);
        return service;
    }

    private void command(AudioCacheService service, String action, Intent extras) {
        Intent intent = new Intent("com.norvotec.app.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtras(extras);
        // Called directly with start id 1. The idle then runs work the command posted to the main
        // looper, such as delivering local broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private Intent extra(String name, String value) {
        return new Intent().putExtra(EXTRA + name, value);
    }

    /**
     * Runs the next service that was started, as Android runs an IntentService.
     */
    @SuppressWarnings("unchecked")
    private Intent runNext(Class<?> expected) throws Exception {
        // Takes the next started intent off Robolectric's queue, so each call consumes one start.
        // The class check enforces the order in which the service started its workers.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        IntentService worker = Robolectric.buildIntentService((Class<IntentService>) expected, next).create().get();
        // onHandleIntent is protected, so it is reached by reflection and runs synchronously on
        // the test thread instead of a worker thread.
        Method handle = expected.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker, next);
        // Delivers the local broadcasts the worker sent, so the service reacts before the test
        // checks its state.
        shadowOf(getMainLooper()).idle();
        return next;
    }

    private File cachedFile(AudioCacheService service, String key, String fileName) throws Exception {
        // The file name is recorded first because getItemPath builds the path from it. Then an
        // empty file is created there and the entry is marked as cached, with no download.
        service.cacheMap.setFileName(key, fileName);
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void downloadEndsInCacheAndSavesMap() throws Exception {
        AudioCacheService service = startServiceWithCache("download-map");
        // Immutable broadcast PendingIntent whose action is checked after the download finishes,
        // showing that autoplay sent it.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        final List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.norvotec.app.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that one shows.
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                // Reads the download notification's progress at each PROGRESS broadcast; the last
                // value must equal the byte count.
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        String url = baseUrl + "song.mp3";
        command(service, "DOWNLOAD", extra("FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Checked before the downloader runs: the service is already in the foreground while the
        // download is only queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent request = runNext(FileDownloader.class);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

        assertTrue(broadcasts.containsAll(java.util.Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED")));
        assertEquals(AUDIO.length, (int) progress.get(progress.size() - 1));
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, file.length());
        // The cache file is named after the URL's last segment, inside the service's cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the download the service leaves the foreground, and it has started a saver for the
        // map.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        assertTrue(broadcasts.contains("SAVED"));
        assertTrue(app.getFileStreamPath("download-map").exists());
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheUnlessOverwriting() throws Exception {
        AudioCacheService service = startService();
        String url = baseUrl + "kept.mp3";
        cachedFile(service, url, "kept.mp3");
        // Returns true but starts nothing: the only result is an ALREADY_IN_CACHE broadcast, with
        // no foreground notification and no started service.
        assertTrue(service.download(url));
        shadowOf(getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());

        // With true as the second argument, a FileDownloader is started even though the file is
        // cached.
        assertTrue(service.requestDownload(url, true, false, null));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService service = startService();
        // missing.mp3 gets a 404 and page gets a 200 HTML reply. Both must end in ERROR and leave
        // neither the target file nor its .part file.
        for (String url : new String[] {baseUrl + "missing.mp3", baseUrl + "page"}) {
            broadcasts.clear();
            command(service, "DOWNLOAD", extra("FROM_URI", url));
            Intent request = runNext(FileDownloader.class);
            assertTrue(broadcasts.contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
            assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH") + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        String url = baseUrl + "cancelled.mp3";
        service.download(url);
        // Imitates the downloader reporting a cancel. It carries the extras of the request the
        // service started, so the service can match it to the URL.
        Intent cancelled = new Intent("com.norvotec.app.FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(shadowOf(app).getNextStartedService());
        LocalBroadcastManager.getInstance(app).sendBroadcast(cancelled);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = startService();
        String url = baseUrl + "old.mp3";
        File file = cachedFile(service, url, "old.mp3");
        command(service, "DELETE", extra("FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void saveCacheOnlyIfChanged() throws Exception {
        AudioCacheService service = startServiceWithCache("save-map");
        Intent onlyIfChanged = new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the map was loaded, so no saver is started.
        command(service, "SAVE_CACHE", onlyIfChanged);
        assertNull(shadowOf(app).getNextStartedService());

        service.setItemStatus(baseUrl + "a.mp3", CacheItem.Status.READY);
        command(service, "SAVE_CACHE", onlyIfChanged);
        runNext(AudioCacheSaver.class);
        assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(app.getFileStreamPath("save-map").exists());

        // A change after the saver wrote the file, before its SAVED arrives, is saved at the next check.
        command(service, "SAVE_CACHE", new Intent());
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Moves the clock on by a millisecond so the change below comes later than the save the
        // saver just made.
        SystemClock.sleep(1);
        service.setItemStatus(baseUrl + "b.mp3", CacheItem.Status.READY);
        // Only now does the saver's SAVED broadcast reach the service, after the change was made.
        shadowOf(getMainLooper()).idle();
        command(service, "SAVE_CACHE", onlyIfChanged);
        runNext(AudioCacheSaver.class);
        // A fresh map read from the file shows what was actually written.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.read(app, "save-map");
        assertTrue(stored.hasEntry(baseUrl + "b.mp3"));
    }

    @Test
    public void selectedCacheLoadsSavedEntries() throws Exception {
        AudioCacheService first = startServiceWithCache("load-map");
        cachedFile(first, baseUrl + "loaded.mp3", "loaded.mp3");
        command(first, "SAVE_CACHE", new Intent());
        runNext(AudioCacheSaver.class);
        // As in a new process: the first service is gone and no map is in memory.
        services.remove(0).destroy();
        // Clears the map held in memory for this file name, so the next service must read it from
        // the file.
        AudioCacheService.putCacheMap("load-map", null);

        AudioCacheService second = startServiceWithCache("load-map");
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(second.isCached(baseUrl + "loaded.mp3"));

        // A file name with no saved map makes the loader report ERROR.
        command(second, "LOAD_CACHE", extra("FILENAME", "no-such-map"));
        runNext(AudioCacheLoader.class);
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startServiceWithCache("first-map");
        String url = baseUrl + "other.mp3";
        service.download(url);
        // The download was requested under first-map. Switching files before the downloader runs
        // makes the service record the result through an AudioCacheUpdater, which runs after the
        // new map has loaded.
        service.selectCache("second-map", false);
        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheUpdater.class);
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        // The current map is second-map, which never saw this URL; the result lands only in the
        // first-map file.
        assertFalse(service.hasCacheEntry(url));

        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.read(app, "first-map");
        assertEquals(CacheItem.Status.DOWNLOADED, stored.getItem(url).status);
        assertTrue(stored.isCached(url));
    }

    @Test
    public void mergeAndDeleteTakesOldFileIn() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(baseUrl + "merged.mp3", "merged.mp3");
        old.write(app, "old-map");
        AudioCacheService service = startServiceWithCache("current-map");
        service.setItemStatus(baseUrl + "current.mp3", CacheItem.Status.READY);

        // Loading with MERGE_AND_DELETE brings old-map's entries into the current map and keeps
        // the current ones. It also deletes the old file and its in-memory map, and marks that
        // file as not found in the service's preferences.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-map")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        assertEquals("merged.mp3", service.getItemFileName(baseUrl + "merged.mp3"));
        assertTrue(service.hasCacheEntry(baseUrl + "current.mp3"));
        assertFalse(app.getFileStreamPath("old-map").exists());
        assertNull(AudioCacheService.getCacheMap("old-map"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old-map", false));
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        AudioCacheService service = bind(startService());
        String url = baseUrl + "item.mp3";
        assertFalse(service.hasCacheEntry(url));
        // Four setters on one URL produce two broadcasts. Progress 50 replaces 40, while the
        // DOWNLOADING status stays.
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.setItemProgressStatus(url, 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress(url, 50);
        service.setItemFlag(url, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        CacheItem item = service.getCacheItem(url);
        assertEquals(50, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(service.isCached(url));
        // With no file name the item path is empty; once a name is set, the path is that name
        // inside the cache directory.
        assertEquals("", service.getItemPath(url));
        service.cacheMap.setFileName(url, "item.mp3");
        assertEquals(new File(service.getCacheDirectory(), "item.mp3").getPath(), service.getItemPath(url));
        // A URL with no entry reports READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(baseUrl + "none").status);
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = startService();
        File dropped = cachedFile(service, baseUrl + "0.mp3", "0.mp3");
        // Entry 1.mp3 is renamed to a folder holding a file, so deleting that entry cannot
        // succeed.
        File kept = new File(cachedFile(service, baseUrl + "1.mp3", "1.mp3").getPath() + "-dir", "inside");
        service.cacheMap.setFileName(baseUrl + "1.mp3", kept.getParentFile().getName());
        kept.getParentFile().mkdirs();
        new FileOutputStream(kept).close();
        // Entries 2 up to the default size plus 1 leave the map two entries over its limit. The
        // two oldest, 0.mp3 and 1.mp3, are dropped, and deletion of their files is attempted.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize() + 1; i++) {
            service.setItemStatus(baseUrl + i + ".mp3", CacheItem.Status.READY);
        }
        shadowOf(getMainLooper()).idle();
        assertFalse(dropped.exists());
        assertFalse(service.hasCacheEntry(baseUrl + "0.mp3"));
        assertFalse(service.hasCacheEntry(baseUrl + "1.mp3"));
        assertTrue(broadcasts.contains("DELETED"));
        // A folder that is not empty can't be deleted, which is reported as an error.
        assertTrue(kept.exists());
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
    }
}
