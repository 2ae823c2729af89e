package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item downloaded in a cache file other than the one in use. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 0x5a7e2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    /**
     * The map registered under the file name is the newest state of that file, so it is the one
     * marked and saved when there is one; otherwise the file is read (or a new map started).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    cache = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dranelix.LaguSlankMp3Offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
