/*
 * Drives the audio download cache end to end, with every download served by a local HttpServer on
 * a free port. That server answers paths ending in tone.mp3 with 40000 bytes, /slow.mp3 with a
 * slow trickle, /page.mp3 with HTML and anything else with 404. Each test hands intents to
 * AudioCacheService or picks row menu entries on the Audio619335 screen inside an AppHost. It then
 * checks the service's item states and paths, the files on disk, the Accept headers the server
 * records and the result broadcasts gathered in results. The last two tests drive AudioCacheMap
 * directly, for eviction when full and for mergeFrom.
 */
package com.dranelix.LaguSlankMp3Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache's jobs, run through the service's intents and the screen's entries in the
 * app's host against a server on 127.0.0.1, then the rules of the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * The cache file that a binding screen loads as the service's current one; SCREEN_CACHE below
     * is merged into it once and then marked not found.
     */
    private static final String MAIN_CACHE = "audio_cache.dat";
    private static final String SCREEN_CACHE = "Audio619335_cache.dat";
    /**
     * Filled with 7s in start and served for every path ending in tone.mp3; the download test
     * compares the cached file to it byte for byte and expects progress to end at 40000/40000.
     */
    private static final byte[] TONE = new byte[40000];

    private HttpServer server;
    private String base;
    /**
     * The Accept header of each request the server gets, in order; a download answered from the
     * cache must leave its size unchanged.
     */
    private final List<String> accepts = new ArrayList<>();
    private AppHost host;
    private Application app;
    private AudioCacheService service;
    /**
     * Set only by launchWith or by a test that launches the screen itself, so stop tears it down
     * only when it is non-null.
     */
    private ActivityController<Audio619335> screen;
    // the service's result broadcasts, by their last name part
    private final List<String> results = new ArrayList<>();

    @Before
    public void start() throws IOException
    {
        // Filled before the server starts, so the first request already gets the full tone.
        Arrays.fill(TONE, (byte)7);
        // Port 0 lets the system choose a free port, read back into base below; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the ten-second slow reply does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the path is checked, so 404 and HTML requests are counted too.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            try (OutputStream out = exchange.getResponseBody())
            {
                // Paths such as /a/tone.mp3 and /b/tone.mp3 also match, which lets tests have
                // several URIs that serve the same bytes.
                if (path.endsWith("tone.mp3") || path.equals("/slow.mp3"))
                {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    boolean slow = path.equals("/slow.mp3");
                    // The slow reply announces 1 << 20 = 1048576 bytes, exactly the 1024 chunks of
                    // 1024 bytes the loop below writes.
                    exchange.sendResponseHeaders(200, slow ? 1 << 20 : TONE.length);
                    // the slow file trickles in for ten seconds, or until the client goes
                    for (int i = 0; slow && (i < 1024); i++)
                    {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(10);
                    }
                    if (!slow)
                        out.write(TONE);
                }
                else if (path.equals("/page.mp3"))
                {
                    // An HTML answer on a path ending in .mp3; the error test expects its download
                    // to end in ERROR with no file left.
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // 6 is the byte length of "<html>".
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes("UTF-8"));
                }
                else
                    exchange.sendResponseHeaders(404, -1);
            }
            catch (IOException | InterruptedException gone)
            {
            }
        });
        server.start();
        // Every test URI is built on this, so it must come after start has bound the port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = AppHost.start();
        app = host.app;
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR" })
            filter.addAction("com.dranelix.LaguSlankMp3Offline.AudioCache.broadcast." + name);
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the part after the last dot, e.g. ...AudioCache.broadcast.DOWNLOADED
                // is stored as DOWNLOADED.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stop()
    {
        if (screen != null)
            screen.pause().stop().destroy();
        // A delay of 0 stops the server at once, without waiting for exchanges still open such as
        // a slow trickle.
        server.stop(0);
    }

    // Jobs

    @Test
    public void downloadIntentFetchesIntoCacheWithProgressThenFindsItAlreadyInCache() throws Exception
    {
        String uri = base + "/tone.mp3";
        List<String> notifications = new ArrayList<>();
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // what the download notification shows each time the downloader reports progress
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Read each time a progress broadcast arrives, so the list holds one text per
                // step, and the last must be the full 40000/40000.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                notifications.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter());

        host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri));
        host.pump();
        // The cached file is named after the URI's last path segment and lives in the service's
        // cache directory.
        String path = service.getItemPath(uri);
        assertEquals(new File(service.getCachePath(), "tone.mp3").getPath(), path);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).state);
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals("tone.mp3 40000/40000", notifications.get(notifications.size() - 1));
        assertEquals(Arrays.asList("DOWNLOADED"), results);

        // The same URI a second time is answered from the cache: ALREADY_IN_CACHE is broadcast and
        // accepts still holds one entry.
        host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri));
        host.pump();
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), results);
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrMissingFileEndsInError()
    {
        for (String name : new String[] { "/page.mp3", "/missing.mp3" })
        {
            String uri = base + name;
            host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri));
            host.pump();
            // The test name is the message, so a failure shows which of the two answers broke.
            assertEquals(name, CacheItem.Status.ERROR, service.getItem(uri).state);
            assertFalse(name, service.isItemDownloaded(uri));
            // getItemPath still yields a path for a failed item; nothing may exist there.
            assertFalse(name, new File(service.getItemPath(uri)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), results);
    }

    @Test
    public void stopDownloadEntryCancelsRunningDownload() throws Exception
    {
        String uri = base + "/slow.mp3";
        launchWith("slow.mp3");
        FileDownloader downloader = host.service(FileDownloader.class);
        // The Download entry only starts the downloader service; the test takes that intent from
        // the shadow below and runs it itself.
        choose(0, "Download");
        // the download runs on a worker thread of its own, as it would in the downloader
        Intent download = shadowOf(app).getNextStartedService();
        // Delivered on a separate thread because the slow reply would otherwise block the test for
        // about ten seconds.
        Thread worker = new Thread(() -> host.deliver(download));
        worker.start();
        host.pumpUntil(() -> service.getItem(uri).state == CacheItem.Status.DOWNLOADING, 5000);
        String path = service.getItemPath(uri);
        // A partial file is already on disk while the state is DOWNLOADING, so the cancel must
        // remove it.
        assertTrue(new File(path).exists());

        choose(0, "Stop download");
        // the system hands the cancel to the downloader's onStartCommand on the main thread
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // The worker must end within 5000 ms, well before the ten-second trickle would finish,
        // which shows the cancel cut the transfer short.
        worker.join(5000);
        assertFalse(worker.isAlive());
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isItemDownloaded(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteIntentAndUndownloadEntryDeleteTheFileOfflineToo()
    {
        String first = base + "/a/tone.mp3";
        String second = base + "/b/tone.mp3";
        // Both URIs end in tone.mp3, so the cache must keep them apart by more than the file name.
        launchWith("a/tone.mp3", "b/tone.mp3");
        choose(0, "Download");
        host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, second));
        host.pump();
        String firstPath = service.getItemPath(first);
        String secondPath = service.getItemPath(second);
        assertTrue(new File(firstPath).exists() && new File(secondPath).exists());
        assertFalse(firstPath.equals(secondPath));

        choose(0, "Delete download");
        // Deleting from the menu finishes asynchronously, so the test waits for the downloaded
        // flag to drop.
        host.pumpUntil(() -> !service.isItemDownloaded(first), 5000);
        // offline: the file is deleted all the same, and a download queues nothing
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, base + "/c/tone.mp3"));
        // Offline, the download intent leaves the foreground state right away without starting a
        // transfer.
        assertTrue(shadowOf(service).isForegroundStopped());
        host.deliver(cacheIntent(AudioCacheService.ACTION_DELETE, second));
        host.pumpUntil(() -> !service.isItemDownloaded(second), 5000);
        for (String path : new String[] { firstPath, secondPath })
            assertFalse(path, new File(path).exists());
        // Deleted items stay in the map as READY rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(first).state);
        assertEquals(CacheItem.Status.READY, service.getItem(second).state);
        // One DELETED comes from the menu entry and one from the intent.
        assertEquals(2, Collections.frequency(results, "DELETED"));
        assertFalse(results.contains("ERROR"));
    }

    @Test
    public void saveAndLoadCacheWriteAndReadTheCacheFile()
    {
        String uri = base + "/tone.mp3";
        host.deliver(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri));
        host.pump();
        host.deliver(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, MAIN_CACHE));
        host.pump();
        // The saved cache is a file in the app's private files directory.
        assertTrue(app.getFileStreamPath(MAIN_CACHE).exists());
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), results);

        // as in a new process, nothing of the file is in memory
        AudioCacheService.registerCache(MAIN_CACHE, null);
        // Loading by name reads the file back into the static registry that getCache reads.
        host.deliver(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, MAIN_CACHE));
        host.pump();
        AudioCacheMap loaded = AudioCacheService.getCache(MAIN_CACHE);
        assertTrue(loaded.isDownloaded(uri));
        // The loaded map must give the same path the service reports, not just the downloaded
        // flag.
        assertEquals(service.getItemPath(uri), loaded.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getState(uri));

        // the file is not the service's current one, and it can be loaded again
        AudioCacheService.registerCache(MAIN_CACHE, null);
        host.deliver(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, MAIN_CACHE));
        host.pump();
        assertTrue(AudioCacheService.getCache(MAIN_CACHE).isDownloaded(uri));
    }

    @Test
    public void bindingLoadsMainCacheAndMergesScreenCacheOnce() throws Exception
    {
        // Each cache file holds one downloaded item, so the asserts can tell which file each item
        // came from.
        saveCache(MAIN_CACHE, base + "/main.mp3");
        saveCache(SCREEN_CACHE, base + "/screen.mp3");
        screen = host.launch(null);
        // The screen's cache file is deleted once its merge is done, which is what this waits for.
        host.pumpUntil(() -> !app.getFileStreamPath(SCREEN_CACHE).exists(), 5000);
        assertEquals(MAIN_CACHE, service.currentFilename);
        assertTrue(service.isItemDownloaded(base + "/main.mp3"));
        assertTrue(service.isItemDownloaded(base + "/screen.mp3"));
        // The not-found mark is what stops a later screen from merging again.
        assertTrue(AudioCacheService.isMarkedNotFound(app, SCREEN_CACHE));

        // a later screen finds the screen cache merged already
        saveCache(SCREEN_CACHE, base + "/later.mp3");
        ActivityController<Audio619335> later = host.launch(null);
        // The mark makes the later screen skip the file, so its item never reaches the service and
        // the file is left in place.
        assertFalse(service.hasItem(base + "/later.mp3"));
        assertTrue(app.getFileStreamPath(SCREEN_CACHE).exists());
        later.pause().stop().destroy();
    }

    @Test
    public void playAfterDownloadEntryDownloadsThenPlays()
    {
        String uri = base + "/tone.mp3";
        launchWith("tone.mp3");
        AudioService player = host.service(AudioService.class);
        choose(0, "Download and play");
        // Playback waits for the download, so nothing plays before the work is run.
        assertFalse(player.isPlaying());
        host.pump();
        assertTrue(service.isItemDownloaded(uri));
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void rowMenuOffersDownloadEntriesBeforeAndCachedEntriesAfterTheDownload()
    {
        launchWith("tone.mp3");
        // Before the download only the two download entries follow the track's own entries.
        assertEquals(Arrays.asList("Download", "Download and play"), downloadEntries(0));
        choose(0, "Download");
        host.pump();
        assertEquals(Arrays.asList("Play", "Reset progress", "Delete download"), downloadEntries(0));
    }

    @Test
    public void downloadedTrackPlaysFromItsFileAndAnotherStreams()
    {
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given; each gets a track of AppHost.TRACK_MILLIS
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
        launchWith("a/tone.mp3", "b/tone.mp3");
        AudioService player = host.service(AudioService.class);
        choose(0, "Download");
        host.pump();
        choose(0, "Play");
        host.pump();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // A downloaded track is played from its cache path, not from its URI.
        assertEquals(DataSource.toDataSource(service.getItemPath(base + "/a/tone.mp3")), sources.get(sources.size() - 1));
        assertEquals(Arrays.asList("Play", "Pause", "Stop", "Reset progress", "Delete download"), downloadEntries(0));
        choose(0, "Pause");
        host.pump();
        assertEquals(Arrays.asList("Resume", "Stop", "Reset progress", "Delete download"), downloadEntries(0));

        ((RecyclerView)screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(DataSource.toDataSource(base + "/b/tone.mp3"), sources.get(sources.size() - 1));
    }

    @Test
    public void syncTaskMarksItemWhoseFileHasGoneAsNotDownloaded()
    {
        // External storage is reported as mounted for the sync that follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String kept = base + "/kept/tone.mp3";
        String gone = base + "/gone/tone.mp3";
        launchWith("kept/tone.mp3", "gone/tone.mp3");
        choose(0, "Download");
        choose(1, "Download");
        host.pump();
        // Removed behind the cache's back, so only the sync can notice.
        assertTrue(new File(service.getItemPath(gone)).delete());

        // a screen that binds again syncs the cache with the files
        ActivityController<Audio619335> later = host.launch(null);
        host.pumpUntil(() -> !service.isItemDownloaded(gone), 5000);
        assertTrue(service.isItemDownloaded(kept));
        later.pause().stop().destroy();
    }

    // Rules

    @Test
    public void fullMapDropsOldestItemAndDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and the callback records each file the map drops with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = new File(service.getCachePath(), "first.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("first", file.getPath());
        map.setStatus("second", CacheItem.Status.QUEUED);
        // A third item goes over the capacity of 2, so the oldest one, "first", is dropped and its
        // file is deleted.
        map.setStatus("third", CacheItem.Status.QUEUED);
        assertFalse(map.contains("first"));
        assertTrue(map.contains("second") && map.contains("third"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("first true"), deleted);
    }

    @Test
    public void mergeFromAddsMissingAndDownloadedItems()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("own", CacheItem.Status.PAUSED);
        map.setStatus("both", CacheItem.Status.PAUSED);
        map.setStatus("downloaded there", CacheItem.Status.PAUSED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.Status.STOPPED);
        other.setStatus("downloaded there", CacheItem.Status.DOWNLOADED);
        other.setDownloaded("downloaded there", true);
        other.setStatus("new", CacheItem.Status.QUEUED);
        List<String> changes = new ArrayList<>();
        // Set after the map is filled, so only changes made by the merge would be recorded.
        map.statusCallback = (item, status) -> changes.add(item + " " + status);

        // Own items stay, and "both" keeps its local PAUSED over STOPPED; "downloaded there" takes
        // DOWNLOADED, "new" is added as QUEUED, and no status callback fires.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.PAUSED, map.getState("own"));
        assertEquals(CacheItem.Status.PAUSED, map.getState("both"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getState("downloaded there"));
        assertTrue(map.isDownloaded("downloaded there"));
        assertEquals(CacheItem.Status.QUEUED, map.getState("new"));
        assertEquals(new ArrayList<String>(), changes);
    }

    // Helpers

    /** Saves the screen's playlist of remote items on this server, then launches the screen. */
    private void launchWith(String... names)
    {
        // The expander's id and name match the playlist the screen loads from its saved file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio619335/playlist_0", "Remote");
        String[] uris = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++)
        {
            uris[i] = base + "/" + names[i];
            types[i] = "REMOTE";
        }
        // Each name serves as both of the middle arguments, and each track is REMOTE at this
        // server.
        expander.addTracks(uris, names, names, types);
        try
        {
            // Saved before launch, so the screen reads these tracks from
            // Audio619335_playlist.json.
            new Playlist.PlaylistLoader(expander.build()).save(app, "Audio619335_playlist.json");
        }
        catch (IOException e)
        {
            // An IOException here fails the test at once.
            throw new AssertionError(e);
        }
        screen = host.launch(null);
        // Cleared so that only broadcasts after the screen's start are counted.
        results.clear();
    }

    /** Chooses an entry of a row's context menu, as a user long-presses the row and taps it. */
    private void choose(int row, String entry)
    {
        AppHost.choose(AppHost.longPress(screen.get(), row), entry);
    }

    /** The entries that a row's context menu offers after its track's own ones. */
    private List<String> downloadEntries(int row)
    {
        List<String> entries = AppHost.entries(AppHost.longPress(screen.get(), row));
        // Everything after "Share"; if "Share" is missing, indexOf gives -1 and the whole list is
        // returned.
        return entries.subList(entries.indexOf("Share") + 1, entries.size());
    }

    private Intent cacheIntent(String action, String uri)
    {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private static IntentFilter progressFilter()
    {
        // The downloader's progress action, with the same CATEGORY_DEFAULT as the result filter.
        IntentFilter filter = new IntentFilter("com.dranelix.LaguSlankMp3Offline.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Writes a cache file, as the saver does, holding one downloaded item. */
    private void saveCache(String filename, String uri) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The path need not exist; only the map's entries matter to the merge and load tests.
        map.setPath(uri, new File(service.getCachePath(), "x.mp3").getPath());
        map.setDownloaded(uri, true);
        AudioCacheSaver.save(app, filename, map);
    }
}
