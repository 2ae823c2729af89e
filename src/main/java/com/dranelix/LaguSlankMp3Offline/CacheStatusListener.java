package com.dranelix.LaguSlankMp3Offline;

/**
 * Something that hears about the status changes of cache items.
 */
public interface CacheStatusListener
{
    interface CacheStatusCallback
    {
        void onStatusChanged(String item, CacheItem.Status status);
    }
}
