package com.norvotec.app;

// Result handler for deleting a merged cache file; nothing further is done.
final class DeleteCallback implements DeleteFileTask.Callback {

    final AudioCacheService service;
    final String path;

    DeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The outcome is ignored, so a failed delete sends no broadcast.
     */
    @Override
    public void onFinished(boolean success) {
    }
}
