/*
 * Each request is handled on the IntentService's single worker thread, one at a time, and streams
 * the HTTP response body into the target file. Progress goes out as local broadcasts: DOWNLOADING,
 * then throttled PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, all echoing the
 * request's extras. Cancellation works through cancelledUris, which onStartCommand fills on the
 * main thread and download drains on the worker. currentUri marks the request now on the worker.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP and reports with local broadcasts. The
 * CANCEL action stops the download of its EXTRA_FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Checked twice, once in onStartCommand and again when the queued intent reaches
     * onHandleIntent.
     */
    static final String ACTION_CANCEL = "com.dranelix.LaguSlankMp3Offline.FileDownloader.action.CANCEL";
    /**
     * The result name is appended to form the broadcast action, for example BROADCAST +
     * "PROGRESS".
     */
    private static final String BROADCAST = "com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts during a transfer, so a fast transfer sends about
     * four per second, plus one final report.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose download is to stop: added on the main thread, taken by the transfer loop
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * URI of the download in progress
     */
    private volatile String currentUri;

    public FileDownloader()
    {
        // The name is given to the IntentService's worker thread.
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, because onHandleIntent would see it only after
     * the download it targets. It is still queued, so that onHandleIntent drops it once every
     * download queued before it has ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null)
                cancelledUris.add(fromUri);
        }
        // Every intent, cancels included, is queued for onHandleIntent by the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no URI or path, so there is nothing to do.
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // A cancel that no download took is dropped, unless that download is still running.
            if ((fromUri != null) && !fromUri.equals(currentUri))
                cancelledUris.remove(fromUri);
            return;
        }
        // Cleared in the finally block below, even when download throws.
        currentUri = fromUri;
        try
        {
            // EXTRA_TO_PATH must be set, since new File(null) throws.
            download(intent, fromUri, new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
        }
        finally
        {
            currentUri = null;
        }
    }

    private void download(Intent intent, String fromUri, File file)
    {
        // A cancel taken before this request started means no connection is opened. remove also
        // consumes the mark, so a later request for the same URI downloads normally.
        if (cancelledUris.remove(fromUri))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout surfaces as an IOException and ends in an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes pass; for example, a 404 or a 304 yields ERROR with the code in the
            // message.
            if ((code < 200) || (code > 299))
            {
                broadcastError(intent, getString(R.string.download_error_response, code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lowercased and without parameters: "Text/HTML;
            // charset=UTF-8" becomes "text/html". Entries in the list must therefore be lowercase
            // to match.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                broadcastError(intent, getString(R.string.download_error_type, type));
                return;
            }
            // getContentLength returns -1 when the length is unknown, which becomes 0, so
            // receivers see a total of 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            broadcast(intent, "DOWNLOADING");
            // If the directory cannot be made, FileOutputStream throws and the download ends in
            // ERROR.
            file.getParentFile().mkdirs();
            boolean cancelled = false;
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // The check runs per chunk, before writing, so a cancel takes effect within
                    // one 8192-byte read.
                    if (cancelledUris.remove(fromUri))
                    {
                        // dropped at once: closing the stream first would read the rest of the answer
                        connection.disconnect();
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: after a broadcast at t, chunks arriving at t+100 and t+200 send
                    // nothing, and the one at t+260 sends the next.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally
            {
                // The file is closed before it is deleted or reported below.
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // The partial file is removed, so no truncated file stays at EXTRA_TO_PATH.
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // This final report gives receivers the full byte count even when the last chunks fell
            // inside the throttle interval.
            broadcastProgress(intent, progressBytes, totalBytes);
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // Covers read timeouts and write failures as well, again removing any partial file.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns for a bad status code or content
            // type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes)
    {
        Intent broadcast = result(intent, "PROGRESS");
        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent intent, String message)
    {
        Intent broadcast = result(intent, "ERROR");
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcast(Intent intent, String result)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(intent, result));
    }

    /**
     * The result broadcast, carrying back what the request said about the download.
     */
    private Intent result(Intent intent, String result)
    {
        // Because every category of the intent must appear in a receiver's filter, receivers must
        // list CATEGORY_DEFAULT.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        // Defaults to false when the request did not set it.
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return broadcast;
    }
}
