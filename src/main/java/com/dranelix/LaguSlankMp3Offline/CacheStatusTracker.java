package com.dranelix.LaguSlankMp3Offline;

/**
 * Follows the cache states of a screen's tracks; the screen only holds one as a field.
 */
public class CacheStatusTracker
{
}
