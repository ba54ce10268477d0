/*
 * Keeps cache entries per URL in an access-ordered LinkedHashMap under the object's own lock.
 * Reads through get count as use, as writes do, and together they decide which entry trim drops
 * first. Setters go through item, which makes a missing entry and trims at once. Status setters
 * call statusListener after the lock is released, and trim hands file deletion to a DeleteFileTask
 * that reports to deleteListener later on the main thread. write and read do their disk work
 * outside the lock and take it only to snapshot or swap the entries.
 */
package com.norvotec.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL to CacheItem, least recently used first. A setter makes the entry when it is missing. When
 * an entry past maxSize comes in, the least recently used one is dropped and its file deleted.
 * The service's main thread and the saver, loader and updater threads use a map at the same
 * time, so every access takes the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Shared sentinel that stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheService.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * With 0, as in EMPTY, every entry that item makes is trimmed before item returns it, so
     * setters on EMPTY change a detached CacheItem and the map stays empty.
     */
    private final int maxSize;
    // Access order: each get or put moves the entry to the end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * An entry whose file is there.
     */
    public synchronized boolean isCached(String key) {
        // items.get moves the entry to the most recently used end, so even this check protects an
        // entry from the next trim.
        CacheItem item = items.get(key);
        return item != null && item.exists;
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey is not an access, so unlike isCached this leaves the order alone.
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Because this is a copy, later changes to the returned item never reach the map, and
        // later changes in the map never show in it.
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /**
     * Folder plus file name, or "" while the entry has no file name.
     */
    public synchronized String getPath(String key) {
        return getPath(items.get(key));
    }

    private String getPath(CacheItem item) {
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The folder on external storage that holds the audio files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file name for the URL, from its last path segment, that no other entry uses. Example:
     * "http://host/a/b.mp3" gives "b.mp3", or "b-1.mp3" when another entry has "b.mp3".
     */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a b!.mp3" gives "a_b_.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty segment, or one made only of dots such as "..", gives "audio".
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        // dot must be above 0, so ".mp3" has no extension and its first numbered form is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // Counts up from 1 until no other entry holds the candidate; only names in this map count,
        // not files on disk.
        for (int number = 1; isFileNameUsed(fileName, key); number++) {
            fileName = base + "-" + number + extension;
        }
        return fileName;
    }

    private boolean isFileNameUsed(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so asking again for the same URL can give back the
            // name it already holds.
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setExists(String key, boolean exists) {
        item(key).exists = exists;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the lock is released, so the lock is not held while it runs.
        statusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            // Both fields change under one lock, so no reader sees the new progress with the old
            // status.
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    private void statusChanged(String key, CacheItem.Status status) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is not called through null.
        CacheService.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The other map's entries come in, as the most recently used, and win over the same keys.
     */
    public void merge(AudioCacheMap other) {
        // Takes other's lock only inside copyItems and this lock only afterwards, so the two locks
        // are never held together.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            // On an access-ordered map, putAll moves keys already present to the end and replaces
            // their items. New keys follow in other's least-to-most-recently-used order, and then
            // trim drops the oldest entries past maxSize.
            items.putAll(entries);
            trim();
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        // An insertion-ordered copy keeps the least-recently-used-first order, and each CacheItem
        // is copied so the snapshot cannot change under the caller.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    // The entry for key, made when missing. The caller holds the lock.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Example with maxSize 2 and entries A, B: item("C") puts C, trim drops A and starts
        // deleting A's file if it is there, and C is returned.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    // Drops the least recently used entries past maxSize. The caller holds the lock.
    private void trim() {
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            final String key = eldest.getKey();
            final String path = getPath(eldest.getValue());
            items.remove(key);
            // An entry without a file name, or whose file is not there, is dropped with no delete
            // task and no deleteListener call.
            if (path.length() > 0 && new File(path).exists()) {
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onFinished(boolean success) {
                        // onFinished runs later on the main thread, after the lock is released,
                        // and deleteListener is read at that point, not when the entry was
                        // dropped.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes every entry, least recently used first, to the app-private file filename.
     */
    void write(Context context, String filename) throws IOException {
        // The snapshot is taken under the lock and the file is written after the lock is released,
        // so other threads keep using the map during the disk write.
        Map<String, CacheItem> entries = copyItems();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: the entry count, then for each entry its key, file name, exists flag,
            // progress and status name. read takes them back in exactly this order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.exists);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Reads the app-private file filename into this map. Entries already in the map are kept and
     * count as more recently used than those read. A missing file throws FileNotFoundException.
     */
    void read(Context context, String filename) throws IOException {
        // The whole file is parsed before the lock is taken, so a file that fails part way leaves
        // this map untouched.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.exists = in.readBoolean();
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for a name that is not a Status, and the
                // catch below rethrows it as IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                entries.put(key, item);
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        finally {
            in.close();
        }
        synchronized (this) {
            // Example: a file holding A, B and a map holding B, C give A, then the map's B and C.
            // The map's B wins, and the file's entries become the oldest, so trim drops them
            // first.
            entries.keySet().removeAll(items.keySet());
            entries.putAll(items);
            items.clear();
            items.putAll(entries);
            trim();
        }
    }
}
