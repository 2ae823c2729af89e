package com.dranelix.LaguSlankMp3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items keyed by the item URI, oldest first. It keeps at most maxItems items: adding
 * one more drops the oldest, whose file is deleted and reported to deleteListener.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * a map that holds nothing
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * the folder of the cached files, set from the service's context
     */
    private static String directory = "";

    public CacheStatusListener.CacheStatusCallback statusCallback;
    public CacheDeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener)
    {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory is "audio_cache" in the app's external files folder, or in its files
     * folder when there is no external one.
     */
    static void setDirectory(Context context)
    {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        directory = new File(base, "audio_cache").getPath();
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * Makes a path in the cache directory for the item: the last segment of the URI, with the
     * hash of the URI in front when another item already uses that name (or alone when there is
     * no name).
     */
    public synchronized String createPath(String uri)
    {
        String name = AudioCacheService.fileNameOf(uri.replaceAll("[?#].*$", "")).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = Integer.toHexString(uri.hashCode());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().filename))
            {
                name = Integer.toHexString(uri.hashCode()) + "_" + name;
                break;
            }
        }
        return new File(directory, name).getPath();
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) && item.merged;
    }

    public synchronized String getPath(String uri)
    {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri)
    {
        return getItem(uri).filename;
    }

    public synchronized CacheItem.Status getState(String uri)
    {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            changed = (item.state != status);
            item.state = status;
        }
        if (changed)
            notifyStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress)
    {
        obtain(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.Status status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * A change of the downloaded flag is reported with the item's status, so that it gets saved.
     */
    public void setDownloaded(String uri, boolean downloaded)
    {
        CacheItem.Status status = null;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            if (item.merged != downloaded)
                status = item.state;
            item.merged = downloaded;
        }
        if (status != null)
            notifyStatus(uri, status);
    }

    public synchronized void setPath(String uri, String path)
    {
        CacheItem item = obtain(uri);
        item.path = path;
        item.filename = AudioCacheService.fileNameOf(path);
    }

    /**
     * Copies the other map's items that this map lacks, or that are downloaded there.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> others;
        synchronized (other)
        {
            others = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : others)
        {
            synchronized (this)
            {
                if (!items.containsKey(entry.getKey()) || entry.getValue().merged)
                    put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.Status status)
    {
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(uri, status);
    }

    /**
     * The item of the URI, added when missing. A map that may hold nothing hands out a loose item.
     */
    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            if (maxItems > 0)
                put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item)
    {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxItems)
        {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            String path = dropped.getValue().path;
            if ((path != null) && (path.length() > 0) && new File(path).exists())
            {
                boolean success = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(dropped.getKey(), path, success);
            }
        }
    }

    /**
     * Writes the items, oldest first, as JSON.
     */
    synchronized void write(OutputStream out) throws IOException, JSONException
    {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            list.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("merged", item.merged)
                    .put("filename", item.filename)
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        out.write(list.toString().getBytes("UTF-8"));
    }

    /**
     * Reads a map that write wrote.
     */
    static AudioCacheMap read(InputStream in, int maxItems) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        JSONArray list = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject entry = list.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.merged = entry.getBoolean("merged");
            item.filename = entry.getString("filename");
            item.path = entry.getString("path");
            item.state = CacheItem.Status.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.put(entry.getString("uri"), item);
        }
        return map;
    }
}
