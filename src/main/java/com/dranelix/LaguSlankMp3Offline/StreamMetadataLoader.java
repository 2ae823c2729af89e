/*
 * On the loader's background thread, points a MediaMetadataRetriever at the uri and returns
 * describeTags' text. TrackInfoLoader turns any exception into empty().
 */
package com.dranelix.LaguSlankMp3Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's embedded tags.
 */
public class StreamMetadataLoader extends TrackInfoLoader<String>
{
    public StreamMetadataLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata load(String uri) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An empty map sends no extra request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return describeTags(retriever);
        }
        finally
        {
            // release runs even when reading fails.
            retriever.release();
        }
    }
}
