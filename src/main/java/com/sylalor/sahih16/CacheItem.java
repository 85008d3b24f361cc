package com.sylalor.sahih16;

/**
 * One track in the cache: its status, the path of its file, whether that file has been downloaded
 * (the flag) and an int value kept for the track, such as a resume position.
 */
final class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    boolean flag;
    int value;

    /**
     * A fresh item: status NONE, empty path, flag false and value 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheStatus getStatus() {
        return status;
    }

    boolean isFlagged() {
        return flag;
    }
}
