package com.dranelix.LaguSlankMp3Offline;

/**
 * One entry of an AudioCacheMap: the state of a remote item and of its cached file.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * true when the file at path holds the whole download
     */
    public boolean merged;
    /**
     * name of the cached file inside the cache directory
     */
    public String filename = "";
    /**
     * full path of the cached file
     */
    public String path = "";
    public Status state = Status.NONE;
    /**
     * playback progress in percent
     */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.merged = merged;
        item.filename = filename;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
