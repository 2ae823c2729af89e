/*
 * Reads, on the IntentService's worker thread, the JSON cache file named by EXTRA_FILENAME,
 * keeping no more items than AudioCacheService's limit. The result is merged into the map already
 * registered under that name, or registered when there is none. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME into the registry of AudioCacheService. A map
 * already registered under that name gets the items, so that whoever holds it sees them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheMap loaded = load(this, filename);
            // mergeFrom replaces an item the registered map already has only when the file's copy
            // is marked downloaded.
            AudioCacheMap registered = AudioCacheService.getCache(filename);
            if (registered != null)
                registered.mergeFrom(loaded);
            else
                AudioCacheService.registerCache(filename, loaded);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge-and-delete flag is passed through unchanged for the receiver; this service
        // does not act on it.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            return AudioCacheMap.read(in, AudioCacheService.getMaxItems());
        }
        finally
        {
            in.close();
        }
    }
}
