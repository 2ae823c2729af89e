package com.dranelix.LaguSlankMp3Offline;

public interface TrackInfoListener
{
    /**
     * Called on the main thread; info is TrackMetadata.empty() when the load failed.
     */
    void onTrackInfoLoaded(TrackMetadata info);
}
