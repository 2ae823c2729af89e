/*
 * Drives the player screen Audio619335 and the AudioService behind it through row taps, button
 * presses and the toolbar menu, then checks titles, row states, the seek bar and service state.
 * Time is moved forward on the main looper by run, so track ends and scheduled player errors
 * happen on demand. Each test calls open first, which starts a new AppHost, launches the screen
 * and takes the service from the host; every helper depends on the fields it sets. The playlist's
 * tracks are Tone A, Tone B and Tone C, and makeStream turns one into a remote stream at
 * STREAM_URI.
 */
package com.dranelix.LaguSlankMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the player screen, through the audio service, each run from the app's start in
 * its host. Every track lasts AppHost.TRACK_MILLIS (3 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Used as the data source key for ShadowMediaPlayer, so an exception can be tied to this one
     * address.
     */
    private static final String STREAM_URI = "http://127.0.0.1:8089/tone_c.mp3";

    private AppHost host;
    private Audio619335 screen;
    private AudioService service;

    @Test
    public void tapOnRowPlaysThatTrack()
    {
        open(null);
        tap(1);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("Playing", rowState(1));
        assertTrue(showsPause());
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The bar's maximum is the track length in ms, so 3000 ms shows as 0:03.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));

        // After 1000 ms of looper time the clock reads 0:01.
        run(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void transportButtonsActThroughTheService()
    {
        open(null);
        tap(0);
        run(1000);
        press(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals("Paused", rowState(0));
        assertTrue(!showsPause());
        // Taken while paused; a further second must leave it unchanged.
        int pausedAt = service.getPosition();
        run(1000);
        assertEquals(pausedAt, service.getPosition());

        press(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(showsPause());
        // Play resumes where the pause left off, within the 100 ms window startsNear allows.
        assertTrue(startsNear(pausedAt));

        press(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(startsNear(0));
        // Two steps back from Tone B pass Tone A and wrap around to Tone C, the last track.
        press(R.id.prev);
        press(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(service.isPlaying());

        press(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(!showsPause());
        // The service reports a duration of -1 once stopped.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousWhileStoppedOnlyMoveTheCursor()
    {
        open(null);
        press(R.id.next);
        press(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Two nexts move the cursor from 0 to 2 without playing anything.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        press(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The title line shows "No track" while stopped, even though the cursor has moved.
        assertEquals("No track", text(R.id.track_title));

        press(R.id.play);
        // Play starts the track under the cursor, index 1.
        assertEquals("Tone B", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        open(null);
        tap(0);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 2000 ms, marked fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatModesSetOnTheScreenDecideWhatFollowsTheEnd()
    {
        open(null);
        press(R.id.indicator_repeat); // one track
        tap(1);
        // 3500 ms passes the 3000 ms end, so Tone B starts again and is 500 ms in.
        run(AppHost.TRACK_MILLIS + 500);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(500, service.getPosition());

        // The second press selects all tracks; after next, Tone C plays to its end and wraps to
        // Tone A.
        press(R.id.indicator_repeat); // all tracks
        press(R.id.next);
        run(AppHost.TRACK_MILLIS);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder()
    {
        open(null);
        press(R.id.indicator_shuffle);
        // Set after shuffle is on, so the order from index 2 goes to 0 (Tone A), then 1 (Tone B),
        // then stops.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        tap(2);
        run(AppHost.TRACK_MILLIS);
        assertEquals("Tone A", text(R.id.track_title));
        run(AppHost.TRACK_MILLIS);
        assertEquals("Tone B", text(R.id.track_title));
        run(AppHost.TRACK_MILLIS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack()
    {
        // The extra names track index 2 to play as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(showsPause());
    }

    @Test
    public void shareNamesWhatIsPlaying()
    {
        open(null);
        tap(1);
        assertEquals("Listening to Tone B", share());

        // A stream adds its address.
        makeStream(2);
        tap(2);
        assertTrue(service.isStreaming());
        // A stream's share text adds the stream's address after the title.
        assertEquals("Listening to Tone C " + STREAM_URI, share());
    }

    @Test
    public void unplayableTrackShowsItsErrorInTheTitleLine() throws IOException
    {
        open(null);
        makeStream(2);
        // Preparing this data source now throws, and its message becomes the title line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URI), new IOException("Connection refused"));
        tap(2);
        assertEquals("Connection refused", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(!showsPause());

        // A player error while the track plays.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            // The error fires 1000 ms into each track; MEDIA_ERROR_UNKNOWN is 1, hence "error 1"
            // in the title.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(0);
        assertEquals("Tone A", text(R.id.track_title));
        // 1500 ms is past the 1000 ms error offset.
        run(1500);
        assertEquals("Unable to play Tone A (error 1)", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(!showsPause());
    }

    @Test
    public void withRepeatOffTheEndGoesOnAndStopsAfterTheLastTrack()
    {
        open(null);
        tap(1);
        run(AppHost.TRACK_MILLIS);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("Playing", rowState(2));

        // Tone C is the last track, so its end stops playback while the cursor stays at 2.
        run(AppHost.TRACK_MILLIS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playbackState);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("", text(R.id.track_title));
        assertEquals("", rowState(2));
        assertTrue(!showsPause());
    }

    @Test
    public void playResumesOnlyThePausedTrack()
    {
        open(null);
        tap(0);
        run(1000);
        press(R.id.pause);
        // Tapping another row while paused starts that track from the beginning instead of
        // resuming.
        tap(1);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(startsNear(0));
        assertTrue(service.isPlaying());

        // A tap on the playing row starts it again.
        run(1000);
        tap(1);
        assertTrue(startsNear(0));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack()
    {
        open(null);
        Playlist shown = service.getPlaylist();
        // Saved through the playlist manager, so a load can find it in Audio619335_playlist.json.
        Audio619335_PlaylistManager.setCurrentPlaylist(shown);
        host.deliver(new Intent("com.dranelix.LaguSlankMp3Offline.Audio619335.PlaylistManager.action.SAVE", null,
                screen, Audio619335_PlaylistManager.class)
                .putExtra("com.dranelix.LaguSlankMp3Offline.PlaylistManager.extra.FILENAME", "Audio619335_playlist.json"));
        // With no playlist in the service, the play intent must go through the load intent.
        service.setPlaylist(null); // as after the service was started again

        playAfterLoad(shown.id, "Tone C");
        assertTrue(service.isPlaying());
        assertEquals(shown.id, service.getPlaylist().id);
        assertEquals("Tone C", service.getNowPlayingTitle());
    }

    @Test
    public void playForAPlaylistWhoseFileIsGonePlaysTheTrackOnceItIsRebuilt()
    {
        open(null);
        String id = service.getPlaylist().id;
        // With the file gone, the load finds nothing and the screen builds the playlist again.
        screen.deleteFile("Audio619335_playlist.json");
        service.setPlaylist(null);

        // the load finds no file, and the screen has the playlist expanded again
        playAfterLoad(id, "Tone B");
        assertTrue(service.isPlaying());
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Tone B", service.getNowPlayingTitle());
    }

    /**
     * Delivers the intent that the cache service's autoplay PendingIntent starts after a download;
     * its index is stale, and the title names the track.
     */
    private void playAfterLoad(String playlistId, String title)
    {
        Intent load = Audio619335_PlaylistManager.createLoadIntent(screen, "Audio619335_playlist.json");
        // Index 0 is stale, so the service has to find the track by its title in the loaded
        // playlist.
        host.deliver(new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.dranelix.LaguSlankMp3Offline.extra.TRACK_INDEX", 0)
                .putExtra("com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.dranelix.LaguSlankMp3Offline.extra.TITLE", title)
                .putExtra("com.dranelix.LaguSlankMp3Offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, 1, load, 0)));
        host.pump();
    }

    private void open(Intent extras)
    {
        host = AppHost.start();
        screen = host.launch(extras).get();
        service = host.service(AudioService.class);
    }

    private RecyclerView list()
    {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    private void tap(int row)
    {
        // performClick returns true only when the row has a click listener, so a row without one
        // fails here.
        assertTrue(list().getChildAt(row).performClick());
        host.pump();
    }

    private void press(int id)
    {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** Lets the given time pass on the main looper, as the player plays. */
    private void run(int millis)
    {
        // Advances the main looper's clock, which drives the shadow player's progress, track ends
        // and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private String rowState(int row)
    {
        return ((TextView)list().getChildAt(row).findViewById(R.id.audio_item_state)).getText().toString();
    }

    private boolean showsPause()
    {
        // The pause button shows only when play is gone as well, which is the playing layout.
        return (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE)
                && (screen.findViewById(R.id.play).getVisibility() == View.GONE);
    }

    /** The host's service start lets a few milliseconds pass, so a position is checked loosely. */
    private boolean startsNear(int millis)
    {
        int position = service.getPosition();
        // The window is [millis, millis + 100), e.g. startsNear(0) accepts positions 0 to 99.
        return (position >= millis) && (position < millis + 100);
    }

    private void makeStream(int row)
    {
        AudioItem item = service.getPlaylist().getItemAt(row);
        // Only this in-memory item changes; the saved playlist is left as it was.
        item.source = AudioItem.Source.REMOTE;
        item.uri = STREAM_URI;
    }

    private void menu(int id)
    {
        // The menu is rebuilt and the looper idled first, so the item exists before it is
        // performed.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private String share()
    {
        menu(R.id.share);
        // The share action starts an activity whose EXTRA_TEXT holds the message.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
