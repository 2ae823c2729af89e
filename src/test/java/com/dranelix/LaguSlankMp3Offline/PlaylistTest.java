/*
 * Robolectric tests that drive the playlist three ways: through the Audio619335 screen, through
 * intents that AppHost delivers to Audio619335_PlaylistManager, and through Playlist's own
 * methods. startHost runs before each test and registers a local receiver that records each
 * manager broadcast as its short name, with ":STATUS" added when that extra is present. pumped()
 * runs the looper and then drains that list, so a test compares only the broadcasts sent since its
 * last drain. The helpers build playlists with PlaylistExpander, save them through PlaylistLoader
 * with a rewritten timestamp that sets their age, and read FILE back. Tests share two pieces of
 * state: the file FILE in the app's private storage, and the manager's current playlist, which
 * tests set with setCurrentPlaylist before expanding or saving.
 */
package com.dranelix.LaguSlankMp3Offline;

import static com.dranelix.LaguSlankMp3Offline.Audio619335_PlaylistManager.createLoadIntent;
import static com.dranelix.LaguSlankMp3Offline.Audio619335_PlaylistManager.getCurrentPlaylist;
import static com.dranelix.LaguSlankMp3Offline.Audio619335_PlaylistManager.readStatus;
import static com.dranelix.LaguSlankMp3Offline.Audio619335_PlaylistManager.setCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import com.dranelix.LaguSlankMp3Offline.Playlist.Advance;
import com.dranelix.LaguSlankMp3Offline.Playlist.PlaylistExpander;
import com.dranelix.LaguSlankMp3Offline.Playlist.PlaylistLoader;
import com.dranelix.LaguSlankMp3Offline.Playlist.RepeatMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist's jobs, through the screen and the manager's intents; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix of the manager's names: actions are MANAGER + "action." + name, broadcasts are
     * MANAGER + "broadcast." + name, and without its trailing dot it names the manager's
     * SharedPreferences.
     */
    private static final String MANAGER = "com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.";
    /**
     * Prefix of every intent extra key the manager reads or sends, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.";
    /**
     * File in the app's private storage that save(), load() and every manager intent built by
     * manager() point at.
     */
    private static final String FILE = "Audio619335_playlist.json";
    /**
     * Every playlist built by playlist() carries this id, so matches() holds between any two of
     * them whatever their tracks.
     */
    private static final String ID = "Audio619335/playlist_0";
    /**
     * Titles the tests expect once the app's track arrays are expanded, in the order the arrays
     * give them.
     */
    private static final List<String> ARRAYS = asList("Tone A", "Tone B", "Tone C");
    /**
     * One day in milliseconds; save() ages files by multiples of it, such as 2 * DAY to make a
     * file stale.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    private Application app;
    // The manager's broadcasts, named after "broadcast.", with ":STATUS" when given
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void startHost() throws Exception
    {
        host = AppHost.start();
        app = host.app;
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The substring drops MANAGER and the ten characters of "broadcast."; for example,
                // PLAYLIST_NOT_LOADED with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED:STALE".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" "))
            filter.addAction(MANAGER + "broadcast." + name);
        // LocalBroadcastManager hands broadcasts over on the main looper, which is why pumped()
        // runs the looper before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // Jobs

    @Test
    public void withoutSavedPlaylistScreenBuildsListFromArrays() throws Exception
    {
        // With no saved file, the screen builds its list from the resource arrays rather than
        // going through the manager.
        Playlist playlist = playlistOf(host.launch(null).get());
        assertEquals(ARRAYS, titles(playlist));
        assertEquals("music", playlist.folder);
        // Building the list this way writes no manager step, so the persisted status stays
        // UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
    }

    @Test
    public void expandBuildsFromArraysAndSavesWhenAsked() throws Exception
    {
        // The manager expands into its current playlist, so the test gives it an empty one first.
        setCurrentPlaylist(playlist());
        // SAVE_AFTER_EXPANDING is true and FILE is named, so the expansion is followed by a save.
        host.deliver(expand(FILE));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), pumped());
        assertEquals(ARRAYS, titles(getCurrentPlaylist()));
        assertEquals(ARRAYS, titles(load()));

        app.deleteFile(FILE);
        // An empty filename turns the save off even though SAVE_AFTER_EXPANDING stays true, so
        // only EXPANDED is broadcast and the deleted file is not written again.
        host.deliver(expand(""));
        assertEquals(asList("PLAYLIST_EXPANDED"), pumped());
        assertFalse(Playlist.hasSavedPlaylist(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        setCurrentPlaylist(playlist("Tone B"));
        // SAVE writes the manager's current playlist to the file named in the intent's FILENAME
        // extra.
        send("SAVE");
        assertEquals(asList("PLAYLIST_SAVED"), pumped());
        assertEquals(asList("Tone B"), titles(load()));
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception
    {
        // The three loads cover, in order, no file (NOT_FOUND), a file two days old (STALE) and a
        // file one second old (LOADED), so the manager's maximum age for LOAD lies between those
        // two ages.
        send("LOAD");
        save(2 * DAY, "Tone C");
        send("LOAD");
        save(1000, "Tone C");
        send("LOAD");
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), pumped());
        // Only the fresh load replaces the manager's current playlist.
        assertEquals(asList("Tone C"), titles(getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception
    {
        save(0, "Tone A");
        setCurrentPlaylist(playlist());
        // The system hands CANCEL to onStartCommand, not to onHandleIntent.
        host.service(Audio619335_PlaylistManager.class).onStartCommand(manager("CANCEL"), 0, 1);
        // After CANCEL, both the load and the expansion report themselves cancelled instead of
        // running.
        send("LOAD");
        host.deliver(expand(FILE));
        // (the "no playlist" branch then adds ERROR_EXPANDING)
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), pumped().subList(0, 2));
        // The cancelled load did not replace the empty current playlist.
        assertEquals(0, getCurrentPlaylist().size());
    }

    @Test
    public void everyStepIsPersistedForReadStatus()
    {
        // The preferences file is named after MANAGER with its trailing dot removed.
        SharedPreferences prefs = app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE);
        List<String> steps = new ArrayList<>();
        // Records the value written under each changed key, which gives the manager's status steps
        // in order.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> steps.add(changed.getString(key, null));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        setCurrentPlaylist(playlist());
        host.deliver(expand(FILE));
        send("LOAD");
        // Expanding with a save gives EXPANDING, EXPANDED, SAVING and SAVED, and the load that
        // follows adds LOADING and FRESH.
        assertEquals(asList("EXPANDING", "EXPANDED", "SAVING", "SAVED", "LOADING", "FRESH"), steps);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void savedPlaylistLoadsThroughManagerAndRefreshSpinsUntilExpanded() throws Exception
    {
        save(0, "Tone B", "Tone C");
        Audio619335 screen = host.launch(null).get();
        assertEquals(asList("Tone B", "Tone C"), titles(playlistOf(screen)));

        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        // While the refresh runs, its menu item shows an action view; it is removed once the pump
        // delivers the finished expansion.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        host.pump();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        // The refresh replaces the saved Tone B and Tone C with the full list from the arrays.
        assertEquals(ARRAYS, titles(playlistOf(screen)));
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgain() throws Exception
    {
        save(2 * DAY, "Tone B");
        Audio619335 screen = host.launch(null).get();
        // A stale file is reported as not loaded, and the screen then expands the arrays and saves
        // the result over the stale file.
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED:STALE"));
        assertEquals(ARRAYS, titles(playlistOf(screen)));
        assertEquals(ARRAYS, titles(load()));
    }

    @Test
    public void stopSavesAndRestartReloads() throws Exception
    {
        save(0, "Tone A", "Tone B");
        ActivityController<Audio619335> controller = host.launch(null);
        // The file is deleted while the screen is running, so a file present after stop() shows
        // that stopping saved it.
        app.deleteFile(FILE);
        controller.pause().stop();
        host.pump();
        assertEquals(asList("Tone A", "Tone B"), titles(load()));

        // A different list saved before the restart shows that restarting reads the file again
        // instead of keeping the list in memory.
        save(0, "Tone C");
        controller.restart().resume();
        host.pump();
        assertEquals(asList("Tone C"), titles(playlistOf(controller.get())));
    }

    @Test
    public void nextAndPreviousMoveTheListsCursor() throws Exception
    {
        Audio619335 screen = host.launch(null).get();
        // Next moves the cursor from 0 to 1.
        screen.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals(1, playlistOf(screen).getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        // Two presses of previous move the cursor from 1 to 0 and then wrap it round to 2, the
        // last index.
        screen.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals(2, playlistOf(screen).getCurrentIndex());
    }

    // Rules

    @Test
    public void advanceAndPreviousInOrderFollowTheRepeatMode()
    {
        Playlist list = playlist("A", "B", "C");
        // Trace: at index 2 with repeat OFF, an automatic advance is refused and the cursor stays
        // at 2, while a manual advance wraps to 0; ONE_TRACK keeps the cursor at 1 but still
        // reports true; ALL_TRACKS wraps an automatic advance from 2 to 0.
        list.setCurrentIndex(2);
        list.repeatMode = RepeatMode.OFF;
        assertEquals(-1, next(list, Advance.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(0, next(list, Advance.MANUAL));
        assertEquals(1, next(list, Advance.AUTOMATIC));
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(1, next(list, Advance.AUTOMATIC));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertEquals(0, next(list, Advance.AUTOMATIC));
        // With ALL_TRACKS, previous from index 0 wraps round to 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // On an empty playlist, both advance and previous return false.
        assertFalse(playlist().advance(Advance.MANUAL) || playlist().previous());
    }

    @Test
    public void shuffleModeMovesThroughTheShuffleOrder()
    {
        Playlist list = playlist("A", "B", "C");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In the order [2, 0, 1], a manual advance from 0 goes to 1, a second one wraps round to
        // 2, and previous from 2 wraps back to 1.
        list.shuffleOrder = asList(2, 0, 1);
        list.setCurrentIndex(0);
        assertEquals(1, next(list, Advance.MANUAL));
        assertEquals(2, next(list, Advance.MANUAL));
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        // The screen sets SHUFFLE on playlists built or saved without an order.
        list.shuffleOrder = null;
        // With no order set, three manual advances still land on all three indices.
        HashSet<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++)
            visited.add(next(list, Advance.MANUAL));
        assertEquals(new HashSet<>(asList(0, 1, 2)), visited);
    }

    @Test
    public void matchesIsTheSamePlaylistId()
    {
        assertTrue(playlist("A").matches(playlist("B")));
        Playlist other = playlist();
        other.id = "other";
        // A different id does not match, and neither does null.
        assertFalse(playlist().matches(other) || playlist().matches(null));
    }

    @Test
    public void staleCheckCountsFutureDatesAndIsOffForZeroMaxAge() throws Exception
    {
        // The timestamp is a day in the future; the plain LOAD counts that file as stale, while
        // the intent from createLoadIntent loads it, and loads a 30-day-old file too, so its age
        // check is off.
        save(-DAY, "Tone A");
        send("LOAD");
        host.deliver(createLoadIntent(app, FILE));
        save(30 * DAY, "Tone A");
        host.deliver(createLoadIntent(app, FILE));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED"), pumped());
    }

    @Test
    public void loadTellsAMissingFileFromAnUnreadableOne() throws Exception
    {
        // A missing file throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, this::load);
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        // A file that exists but is not a playlist throws an IOException of another kind, which
        // the manager reports as ERROR_LOADING.
        assertFalse(assertThrows(IOException.class, this::load) instanceof FileNotFoundException);
        send("LOAD");
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), pumped());
    }

    // Helpers

    private static Playlist playlist(String... titles)
    {
        // Each title is also used as the track's file and description, every track has the type
        // ASSET, and "Tracks" is the playlist's name.
        PlaylistExpander expander = new PlaylistExpander(ID, "Tracks");
        String[] types = new String[titles.length];
        Arrays.fill(types, "ASSET");
        expander.addTracks(titles, titles, titles, types);
        return expander.build();
    }

    /** The index advance moves to; -1 when it returns false. */
    private static int next(Playlist playlist, Advance how)
    {
        return playlist.advance(how) ? playlist.getCurrentIndex() : -1;
    }

    /** Saves a playlist as the app does, dated ageMillis back. */
    private void save(long ageMillis, String... titles) throws Exception
    {
        // The file is first written by the app's own saver, and then only timestampMillis is
        // replaced; a negative age therefore dates the file in the future.
        new PlaylistLoader(playlist(titles)).save(app, FILE);
        Path file = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        Files.write(file, json.put("timestampMillis", System.currentTimeMillis() - ageMillis).toString().getBytes("UTF-8"));
    }

    private Playlist load() throws IOException
    {
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, FILE);
        // Reads FILE the way the app does; a missing or unreadable file raises an IOException
        // here.
        return new Playlist(loader, app);
    }

    private Intent manager(String action)
    {
        // Targets the manager service by class, with FILE as the default filename.
        return new Intent(MANAGER + "action." + action, null, app, Audio619335_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The screen's EXPAND request; an empty filename turns saving off. */
    private Intent expand(String filename)
    {
        // Replaces the default filename, so passing "" turns off the save that
        // SAVE_AFTER_EXPANDING asks for.
        return manager("EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619335_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619335_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619335_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619335_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void send(String action)
    {
        host.deliver(manager(action));
    }

    /** The broadcasts sent since the last call, once the looper has run. */
    private List<String> pumped()
    {
        host.pump();
        // Copies the list before clearing it, so the next call returns only newer broadcasts.
        List<String> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    private static Playlist playlistOf(Audio619335 screen) throws Exception
    {
        // The screen's list is a private field, so the test reads it by reflection.
        Field field = Audio619335.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist)field.get(screen);
    }

    private static List<String> titles(Playlist playlist)
    {
        List<String> titles = new ArrayList<>();
        // Collects the item titles in list order, which the assertions compare against.
        for (AudioItem item : playlist.items)
            titles.add(item.title);
        return titles;
    }
}
