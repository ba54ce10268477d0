/*
 * A single static check of external storage state; AudioCacheMap keeps its audio files on external
 * storage.
 */
package com.norvotec.app;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
