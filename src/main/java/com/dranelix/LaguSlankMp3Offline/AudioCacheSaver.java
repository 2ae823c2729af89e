/*
 * Writes a registered cache map to its app-private file on the IntentService's worker thread. It
 * reports SAVED or ERROR in a local broadcast that carries the file name. Because it runs as a
 * foreground service, it posts a notification in onCreate, and AudioCacheUpdater reuses the same
 * notification builder.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a7e1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Calling it here, before any intent is handled, puts the service in the foreground as
        // soon as it exists.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, so it is sent both when no map is registered under the name and
        // when writing fails.
        String result = "ERROR";
        if (cache != null)
        {
            try
            {
                save(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException | JSONException e)
            {
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces the file's contents, and the stream is closed
     * whether or not write succeeds; AudioCacheUpdater also calls this.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException
    {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            cache.write(out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The notification of a cache worker in the foreground, on the "audio_cache" channel, which
     * AudioCacheService, the one that starts the workers, creates in its onCreate.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
