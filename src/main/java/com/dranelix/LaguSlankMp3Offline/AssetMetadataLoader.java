/*
 * Reads the tags embedded in an asset track: the descriptor's byte range goes to a
 * MediaMetadataRetriever, and describeTags turns the retriever into a TrackMetadata.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's embedded tags.
 */
public class AssetMetadataLoader extends TrackInfoLoader<AssetFileDescriptor>
{
    public AssetMetadataLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata load(AssetFileDescriptor afd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return describeTags(retriever);
        }
        finally
        {
            // These run even when reading fails, so load closes the descriptor it is given and the
            // caller must not reuse it.
            retriever.release();
            afd.close();
        }
    }
}
