/*
 * Robolectric tests of AudioCacheMap: how it turns URLs into unique cache file names, how it drops
 * the least recently used entry once its limit is reached, and how reading a saved map and merging
 * another map settle entries they both hold.
 */
package com.norvotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileNamesComeFromLastSegmentAndStayUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("http://host/a/song.mp3", map.createFileName("http://host/a/song.mp3"));
        assertEquals("song.mp3", map.getFileName("http://host/a/song.mp3"));
        // A URL that already holds a name gets that name back. Another URL with the same last
        // segment gets a "-1" suffix, and its query string is left out. "%20" ends up as "_", and
        // a URL with no last segment falls back to "audio".
        assertEquals("song.mp3", map.createFileName("http://host/a/song.mp3"));
        assertEquals("song-1.mp3", map.createFileName("http://host/b/song.mp3?id=2"));
        assertEquals("my_song.mp3", map.createFileName("http://host/my%20song.mp3"));
        assertEquals("audio", map.createFileName("http://host/"));
    }

    @Test
    public void leastRecentlyUsedEntryIsDropped() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setExists("a", true);
        map.setExists("b", true);
        // Reading "a" makes it the most recent, so with a limit of 2, adding "c" drops "b" rather
        // than "a".
        assertTrue(map.isCached("a"));
        map.setExists("c", true);
        assertTrue(map.hasEntry("a"));
        assertFalse(map.hasEntry("b"));
    }

    @Test
    public void readKeepsEntriesInMemoryAndMergeLetsOtherWin() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setProgressAndStatus("a", 100, CacheItem.Status.DOWNLOADED);
        saved.setFileName("b", "b.mp3");
        saved.write(app, "map-rules");

        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgress("a", 5);
        // "a" keeps the progress 5 it had in memory, while "b", absent from memory, comes in from
        // the file; the merge below then lets the saved map's values win.
        map.read(app, "map-rules");
        assertEquals(5, map.getItem("a").progress);
        assertEquals("b.mp3", map.getFileName("b"));

        map.merge(saved);
        assertEquals(100, map.getItem("a").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
    }
}
