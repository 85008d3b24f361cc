package com.sylalor.sahih16;

import java.io.File;

/**
 * Finishes AudioCacheService.deleteItem once CheckFileTask has looked for the file: the file is
 * removed, the item's flag and status are reset and DELETED is broadcast; a file that cannot be
 * removed is reported as an error.
 */
final class ExistingFileCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    ExistingFileCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onChecked(boolean exists) {
        // An absent file counts as deleted; only an existing file that cannot be deleted stops
        // here.
        if (exists && !new File(path).delete()) {
            service.broadcastFileError(path);
            return;
        }
        service.setItemFlag(uri, false);
        service.setStatus(uri, CacheStatus.READY);
        // DELETED goes out last, after the flag and status have been reset.
        service.broadcastDeleted(uri, path);
    }
}
