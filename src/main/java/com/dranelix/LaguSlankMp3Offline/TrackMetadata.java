package com.dranelix.LaguSlankMp3Offline;

/**
 * What a track info loader found: a live stream's listener statistics and a description (a stream's
 * song title, or a file's title, artist, album and year). empty() is the one instance that means
 * nothing was found; callers compare it by reference.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    public TrackMetadata(String description)
    {
        this.description = (description != null) ? description : "";
    }

    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getDescription()
    {
        return description;
    }
}
