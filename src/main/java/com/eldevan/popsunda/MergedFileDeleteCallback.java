package com.eldevan.popsunda;

/**
 * Delete callback used by mergeAndDelete when it removes a saved cache file that has already been
 * merged.
 */
final class MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
    private final String path;
    private final AudioCacheService service;

    MergedFileDeleteCallback(final AudioCacheService service, final String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * A failed delete is not retried or reported; the not-found mark already stops the file from
     * being loaded again.
     */
    @Override
    public final void onDeleted(boolean b) {
        // The result of deleting a merged cache file is ignored
    }
}
