package com.galberia.siminyimbozotempya;

/**
 * One entry of an AudioCacheMap: where the downloaded file lives, whether it is there, the
 * download state and the item's position in its playlist (-1 when none was set).
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int index = -1;

    /**
     * The item of a uri the cache does not hold: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
