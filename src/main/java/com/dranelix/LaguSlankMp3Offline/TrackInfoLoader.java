package com.dranelix.LaguSlankMp3Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info loaders. load runs in the background; any failure reports
 * TrackMetadata.empty(). The listener is called from onPostExecute, so a cancelled loader never
 * calls it.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackMetadata>
{
    private final TrackInfoListener listener;

    protected TrackInfoLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    protected abstract TrackMetadata load(Params source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(Params... params)
    {
        try
        {
            TrackMetadata metadata = load(params[0]);
            return (metadata != null) ? metadata : TrackMetadata.empty();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result)
    {
        if (listener != null)
            listener.onTrackInfoLoaded(result);
    }

    /**
     * The title, artist, album and year tags, one a line; empty() when the media has none of them.
     */
    static TrackMetadata describeTags(MediaMetadataRetriever retriever)
    {
        int[] keys = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR
        };
        StringBuilder description = new StringBuilder();
        for (int key : keys)
        {
            String value = retriever.extractMetadata(key);
            if ((value != null) && (value.trim().length() > 0))
            {
                if (description.length() > 0)
                    description.append(System.getProperty("line.separator"));
                description.append(value.trim());
            }
        }
        if (description.length() == 0)
            return TrackMetadata.empty();
        return new TrackMetadata(description.toString());
    }
}
