/*
 * Pairs an AudioCacheService with the absolute path given to a FileDeleteTask, to serve as that
 * task's completion callback; onComplete has an empty body.
 */
package com.brivelio.musikdangdutoffline;

    /**
     * Delete callback holding the service and path; it ignores the result.
     */
    final class AudioCacheService_DeleteCallback implements FileDeleteTask.DeleteCallback {
        final AudioCacheService service;
        final String absolutePath;

        AudioCacheService_DeleteCallback(AudioCacheService service, String path) {
            this.service = service;
            absolutePath = path;
        }

        @Override
        public final void onComplete(boolean result) {
        }
    }
