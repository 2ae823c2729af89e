/*
 * Robolectric tests of the long-press track actions: the track-info dialog, and setting a track as
 * ringtone, notification or alarm sound. Track info shows a ProgressDialog while a TrackInfoLoader
 * runs, then an AlertDialog; tellRetrieverTheTags feeds ShadowMediaMetadataRetriever the ID3 text
 * of the bundled asset so the dialog has tags to show. For live tracks, a LiveStreamServer runs on
 * a local port and a saved one-track LIVE playlist points at it, so the dialog reads its listener
 * counts. The sound tests mount storage, install MediaStoreProvider as the media store and control
 * the write-settings app op and the storage permission; assertSoundIs then checks that the system
 * default points at a store row whose file copies the asset.
 */
package com.dranelix.LaguSlankMp3Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The source assets, read as plain files to parse their tags and to compare bytes with the
     * copies the app makes.
     */
    private static final File MUSIC = new File("src/main/assets/music");
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = AppHost.start();
    private Audio619335 screen;
    private LiveStreamServer server;
    private MediaStoreProvider store;

    @After
    public void stopServer()
    {
        // Only the live-stream tests start a server.
        if (server != null)
            server.stop();
    }

    @Test
    public void assetTrackInfoShowsProgressThenTitleAndTags() throws Exception
    {
        // The tags are registered before the screen opens, so they are in place for the loader.
        tellRetrieverTheTags("tone_b.mp3");
        screen = host.launch(null).get();
        choose(1, R.string.audio_context_menu_track_info);
        // The progress dialog shows first; infoText waits for the alert that replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String n = System.lineSeparator();
        // The title text is the playlist title, a blank line, then the tag title, artist, album
        // and year, one per line.
        assertEquals("Tone B" + n + n + "Tone B" + n + "Test Tones" + n + "Sine Tones" + n + "2024",
                infoText(R.id.title_text));
        assertEquals("A 554 Hz sine tone.", text(R.id.description_text));
    }

    @Test
    public void trackInfoStillLoadingIsShownAfterRotationWhileThePlaylistReloads() throws Exception
    {
        tellRetrieverTheTags("tone_b.mp3");
        host.launch(null);
        // Saves the running service's playlist, so the relaunch below loads it from the file.
        new Playlist.PlaylistLoader(host.service(AudioService.class).getPlaylist()).save(host.app, "Audio619335_playlist.json");
        ActivityController<Audio619335> controller = host.launch(null);
        screen = controller.get();
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the info load back until runAll, so the recreation happens
        // while it is still loading.
        ShadowPausedAsyncTask.overrideExecutor(background);
        choose(1, R.string.audio_context_menu_track_info);

        // The new screen reloads the saved playlist while the system restores the progress
        // dialog (id 3); Robolectric's recreate restores no managed dialog, so the test does.
        screen = controller.recreate().get();
        screen.showDialog(3);
        // Finishes the held load after the recreation; the result must reach the new screen's
        // dialog.
        background.runAll();
        String n = System.lineSeparator();
        assertEquals("Tone B" + n + n + "Tone B" + n + "Test Tones" + n + "Sine Tones" + n + "2024",
                infoText(R.id.title_text));
    }

    @Test
    public void liveStreamTrackInfoShowsItsServersCounts() throws Exception
    {
        startServerAndSaveLivePlaylist();
        // Three listeners come, two of them go: 1 now, 2 at most at once, 3 in all.
        Socket first = listen();
        // Trace: the first socket stays open while the second and third connect and close in turn,
        // which leaves 1 current, a peak of 2 and 3 in all.
        listen().close();
        awaitListeners(1);
        listen().close();
        awaitListeners(1);
        screen = host.launch(null).get();
        choose(0, R.string.audio_context_menu_track_info);

        String n = System.lineSeparator();
        // The live track's title comes from the playlist, and the line below it comes from the
        // server's description.
        assertEquals("Slank Live" + n + n + "Live on the stand-in", infoText(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + n
                + screen.getString(R.string.metadata_current_listeners, 1, 3) + n
                + screen.getString(R.string.metadata_peak_listeners, 2) + n
                + screen.getString(R.string.metadata_max_listeners, 10) + n
                + screen.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
        // Closes the listener that stayed open during the assertions.
        first.close();
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad()
    {
        screen = host.launch(null).get();
        // The load is held back until the dialog is cancelled, as a slow one would be.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        choose(0, R.string.audio_context_menu_track_info);
        // The task is kept before the cancel, because the screen clears its own reference.
        TrackInfoLoader loader = screen.infoLoadTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        // Runs the held task after the cancel, so the task finishes as cancelled rather than still
        // pending.
        background.runAll();
        host.pump();

        assertTrue(loader.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, loader.getStatus());
        assertNull(screen.infoLoadTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling leaves no dialog showing and clears the screen's track-info flag.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermission() throws Exception
    {
        mountStorageWithMediaStore();
        screen = host.launch(null).get();
        // Without the write-settings app op, choosing ringtone first shows an alert, and its
        // positive button asks for the system's write-settings screen for a result.
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Returns from that screen with the op now allowed, after which the app asks for storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage();

        // Row 0 is Tone A, so its asset must become the ringtone row.
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, "tone_a.mp3", "Tone A", MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void notificationSoundAsksOnlyForStorageWhenSettingsAreWritable() throws Exception
    {
        mountStorageWithMediaStore();
        // With settings already writable, the storage request is the only prompt.
        allowWriteSettings(true);
        screen = host.launch(null).get();
        choose(1, R.string.audio_context_menu_notification_sound);
        grantStorage();

        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, "tone_b.mp3", "Tone B",
                MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundIsSetAtOnceWhenBothAreGranted() throws Exception
    {
        mountStorageWithMediaStore();
        grantBoth();
        screen = host.launch(null).get();
        // With both granted, no prompt appears and a pump finishes the work.
        choose(2, R.string.audio_context_menu_alarm_sound);
        host.pump();

        assertSoundIs(RingtoneManager.TYPE_ALARM, "tone_c.mp3", "Tone C", MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception
    {
        mountStorageWithMediaStore();
        grantBoth();
        startServerAndSaveLivePlaylist();
        screen = host.launch(null).get();
        // Row 0 of the saved live playlist is the stream; it is refused with a toast and no alarm
        // sound is set.
        choose(0, R.string.audio_context_menu_alarm_sound);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneIsRefusedWithoutTelephony() throws Exception
    {
        mountStorageWithMediaStore();
        grantBoth();
        screen = host.launch(null).get();
        // The item is taken from the menu while the device still has a phone type, and is selected
        // after the type is set to none.
        MenuItem ringtone = menuItem(0, R.string.audio_context_menu_ringtone);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        host.pump();

        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unmountedStorageIsRefused()
    {
        // Unmounted storage is refused with a toast that names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        grantBoth();
        screen = host.launch(null).get();
        choose(1, R.string.audio_context_menu_notification_sound);

        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    private MenuItem menuItem(int row, int title)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu as a long press would, then returns the item whose title
        // equals the given string resource, or null if none does.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
                return menu.getItem(i);
        return null;
    }

    private void choose(int row, int title)
    {
        screen.onContextItemSelected(menuItem(row, title));
    }

    private String infoText(int id)
    {
        // Pumps for up to 10000 until the screen reports track info showing and the latest dialog
        // is the alert, not the progress dialog.
        host.pumpUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return text(id);
    }

    private String text(int id)
    {
        // Reads from whichever dialog Robolectric saw last.
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // --- the retriever reports an asset's ID3v2.3 tags

    private void tellRetrieverTheTags(String name) throws Exception
    {
        // Keys each file-descriptor data source by its offset alone, so the descriptor the app
        // opens for the same asset gives the same key as the one built here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("music/" + name);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        byte[] id3 = Files.readAllBytes(new File(MUSIC, name).toPath());
        String[] frames = {"TIT2", "TPE1", "TALB", "TYER"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int k = 0; k < frames.length; k++)
        {
            // ISO-8859-1 maps each byte to one char, so the index found in the string is also the
            // frame's byte offset.
            int at = new String(id3, StandardCharsets.ISO_8859_1).indexOf(frames[k]);
            // An ID3v2.3 frame is a 4-byte id, a 4-byte big-endian size (ByteBuffer's default
            // order) and 2 flag bytes, followed by the frame's data.
            int size = ByteBuffer.wrap(id3, at + 4, 4).getInt();
            // The data starts with an encoding byte that the size counts, hence size - 1; encoding
            // 1 is UTF-16 with a byte-order mark. For example, a TIT2 at offset 10 with size 7 has
            // its encoding byte at 20 and 6 text bytes at 21 to 26.
            ShadowMediaMetadataRetriever.addMetadata(source, keys[k], new String(id3, at + 11, size - 1,
                    id3[at + 10] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1));
        }
    }

    // --- the stand-in live-stream server

    private void startServerAndSaveLivePlaylist() throws Exception
    {
        // Port 0 lets the server pick a free port, which getPort reports; 10 is the maximum
        // listener count and 128 the bitrate that the info test expects.
        server = new LiveStreamServer(0, new File(MUSIC, "tone_a.mp3"), "Live on the stand-in", 10, 128);
        server.start();
        // Uses the same id and file name as the app's playlist, so the screen loads this one-track
        // LIVE playlist on launch.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio619335/playlist_0", "Live");
        expander.addTracks(new String[] {"http://127.0.0.1:" + server.getPort() + "/"}, new String[] {"Slank Live"},
                new String[] {"The band, live."}, new String[] {"LIVE"});
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio619335_playlist.json");
    }

    private Socket listen() throws Exception
    {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        // An HTTP/1.0 request on the raw socket makes the server treat it as a listener.
        socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        socket.getInputStream().read(new byte[64]); // the answer has begun: the listener is counted
        return socket;
    }

    /** Waits until the server's statistics page counts that many listeners now. */
    private void awaitListeners(int current) throws Exception
    {
        // Polls the statistics page every 20 ms for up to 10 s and returns once its body starts
        // with the expected current count followed by a comma; otherwise it fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
            try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/7.html").openStream())
            {
                if (new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("<html><body>" + current + ","))
                    return;
            }
        throw new AssertionError("listeners: " + current);
    }

    // --- storage, media store, permissions

    private void mountStorageWithMediaStore()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaStoreProvider under the media store's authority, so the app's inserts
        // land in store.rows.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** What the system's write-settings screen changes. */
    private void allowWriteSettings(boolean allowed)
    {
        // MODE_DEFAULT stands for a write-settings op that has not been allowed.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    private void grantBoth()
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void grantStorage()
    {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request must be for storage alone, and its result is then fed back to the screen as
        // granted.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
    }

    private void assertSoundIs(int type, String asset, String title, String flag) throws Exception
    {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Store ids start at 1, so the row index is the id minus one.
        ContentValues row = store.rows.get((int)ContentUris.parseId(sound) - 1);
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The file the row points at must match the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(MUSIC, asset).toPath()), Files.readAllBytes(copy.toPath()));
    }

    /** The host's media store: rows in memory, by id. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Row i has the id i + 1, the id that insert returns in its uri.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Stores a copy, so later changes to the caller's values do not alter the row.
            rows.add(new ContentValues(values));
            // The new size is the row's id, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Answers a row's MIME type from the values that were inserted for it.
            return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Queries return no cursor.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0; // each test starts with an empty store
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
