/*
 * Robolectric tests of Audioplayer_1615631912_c7106ff2ba_PlaylistManager, an IntentService that
 * saves, loads and expands the current playlist and can cancel that work. It reports each outcome
 * as a local broadcast with a STATUS extra. setUp installs a one-track playlist as the current
 * one. Each test then runs intents through run, which handles them on the test thread and idles
 * the main looper so the broadcasts are recorded in order. Some tests also check the status kept
 * in shared preferences, and use Playlist.PlaylistStore and Playlist.Builder directly.
 */
package com.norvotec.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are this prefix plus "action.", and broadcast names are the prefix plus
     * "broadcast.".
     */
    private static final String PREFIX = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.norvotec.app.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    // Each broadcast as its name and STATUS, such as "ERROR CANCELLED_LOADING".
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test starts from this one-track playlist named "Morning", with id list-1, as the
        // current playlist.
        Playlist.Builder builder = new Playlist.Builder("list-1", 3);
        builder.name = "Morning";
        Audioplayer_1615631912_c7106ff2ba_PlaylistManager.setCurrentPlaylist(builder
                .withFiles(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"})
                .build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.class);
    }

    private Audioplayer_1615631912_c7106ff2ba_PlaylistManager run(Intent intent) {
        Audioplayer_1615631912_c7106ff2ba_PlaylistManager manager = Robolectric.buildIntentService(
                Audioplayer_1615631912_c7106ff2ba_PlaylistManager.class, intent).create().get();
        // onHandleIntent is called directly, so the work runs synchronously; the idle then
        // delivers its broadcasts.
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        return manager;
    }

    private String last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsAgain() {
        Playlist saved = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getCurrentPlaylist();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list-file"));
        assertEquals("PLAYLIST_SAVED", last());
        // Clearing the current playlist makes the load below prove the data came back from the
        // file.
        Audioplayer_1615631912_c7106ff2ba_PlaylistManager.setCurrentPlaylist(null);

        run(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.createLoadIntent(app, "list-file"));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getCurrentPlaylist();
        // A load sets the same object as the manager's current playlist and as
        // AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(saved.playlistId, loaded.playlistId);
        assertEquals(saved.version, loaded.version);
        assertEquals(saved.name, loaded.name);
        assertEquals("First", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old-list"));
        // Real time passes, so the saved file is older than the 1 ms MAX_AGE_MILLISECS given to
        // the load, which then reports STALE.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old-list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "no-list"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // A load without FILENAME is an error rather than NOT_FOUND.
        run(intent("LOAD"));
        assertEquals("ERROR ERROR_LOADING", last());
    }

    @Test
    public void expandAddsArrayTracksAndSaves() {
        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded-list")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        Playlist expanded = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Morning", expanded.name);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // The expanded playlist has one track per entry of the files array and keeps its name.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
        assertTrue(app.getFileStreamPath("expanded-list").exists());

        Audioplayer_1615631912_c7106ff2ba_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails.
        run(intent("EXPAND"));
        assertEquals("ERROR ERROR_EXPANDING", last());
    }

    @Test
    public void saveNeedsPlaylistAndName() {
        // Saving needs both a FILENAME and a current playlist. Missing either reports
        // ERROR_SAVING, and no file is written.
        run(intent("SAVE"));
        assertEquals("ERROR ERROR_SAVING", last());
        Audioplayer_1615631912_c7106ff2ba_PlaylistManager.setCurrentPlaylist(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "empty-list"));
        assertEquals("ERROR ERROR_SAVING", last());
        assertFalse(app.getFileStreamPath("empty-list").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "cancelled-list"));
        Intent load = Audioplayer_1615631912_c7106ff2ba_PlaylistManager.createLoadIntent(app, "cancelled-list");
        Audioplayer_1615631912_c7106ff2ba_PlaylistManager manager = run(load);
        // CANCEL goes to the same manager instance that handled the load. Both intents handled on
        // it afterwards stop with a cancelled status instead of running.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        manager.onHandleIntent(load);
        manager.onHandleIntent(intent("EXPAND"));
        shadowOf(getMainLooper()).idle();
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", broadcasts.toString());
        // The stored status is that of the last cancelled step.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getStatus(app));
    }

    @Test
    public void busyChecksReadStoredStatus() {
        // Before any operation the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getStatus(app));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "status-list"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1615631912_c7106ff2ba_PlaylistManager.getStatus(app));
        assertFalse(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isBusySaving(app));
        // The stored status is written by hand here. EXPANDING counts as busy loading and busy
        // saving, while LOADING counts only as busy loading.
        app.getSharedPreferences("com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isBusyLoading(app));
        assertTrue(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isBusySaving(app));
        app.getSharedPreferences("com.norvotec.app.Audioplayer_1615631912_c7106ff2ba.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        assertTrue(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isBusyLoading(app));
        assertFalse(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.isBusySaving(app));
    }

    @Test
    public void storeRejectsUnusableContent() throws Exception {
        FileOutputStream out = app.openFileOutput("broken-list", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Text that is not a playlist leaves the store FAILED. Loading it through the manager
        // reports PLAYLIST_NOT_LOADED with status LOADING.
        store.load(app, "broken-list");
        assertEquals(Playlist.PlaylistStore.FileState.FAILED, store.state);
        run(Audioplayer_1615631912_c7106ff2ba_PlaylistManager.createLoadIntent(app, "broken-list"));
        assertEquals("PLAYLIST_NOT_LOADED LOADING", last());

        Playlist.Builder builder = new Playlist.Builder("list-2", 1);
        // A cancelled builder returns null from build and stays cancelled.
        builder.cancel();
        assertNull(builder.withFiles(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]).build());
        assertTrue(builder.isCancelled());
    }
}
