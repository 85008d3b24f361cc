package com.sylalor.sahih16;

/**
 * The cache of downloaded tracks, keyed by URI; implemented by AudioCacheMap and by the
 * AudioCacheService that fronts it.
 */
interface PendingTask {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setItemInt(String uri, int value);

    void setItemStatusAt(String uri, int value, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setFilePath(String uri, String path);

    void setItemFlag(String uri, boolean flag);

    CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getCacheName(String uri);

    String generatePath(String uri);

    boolean hasItem(String uri);

    boolean hasFile(String uri);
}
