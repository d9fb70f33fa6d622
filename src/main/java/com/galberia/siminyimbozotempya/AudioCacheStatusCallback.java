package com.galberia.siminyimbozotempya;

/**
 * Told when the status of a cache item changes.
 */
public interface AudioCacheStatusCallback {
    void onStatusChanged(String uri, CacheItem.Status status);
}
