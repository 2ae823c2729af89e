/*
 * Robolectric tests of the player screen: before each test a new AppHost launches Audio619335 and
 * keeps its controller. Tests click views and menu items, then read the results back through the
 * views, the toasts Robolectric records and the intents the screen starts. They cover the idle
 * layout, tinting from the toolbar swatch, the shuffle and repeat modes and their persistence, the
 * options and long-press menus, sharing, and TimeFormatter. optionsMenu() idles the main looper so
 * the menu reflects the screen's current modes before a test reads it.
 */
package com.dranelix.LaguSlankMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen's jobs, each run from the app's start in its host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private AppHost host;
    private ActivityController<Audio619335> controller;
    private Audio619335 screen;

    @Before
    public void launch()
    {
        host = AppHost.start();
        // Launches with no saved state, so the screen builds its list from the app's track arrays.
        controller = host.launch(null);
        screen = controller.get();
    }

    @Test
    public void opensWithTitleTracksAndIdleControls()
    {
        assertEquals("Tracks", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), rowTitles());
        // With nothing playing, the title reads "No track", both times read 0:00, only play is
        // visible and the seek bar is disabled.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void toolbarSwatchColourTintsTheControls()
    {
        // The swatch colour is applied as the text colour of the track title.
        screen.onToolbarSwatchReady(0xff336699, R.style.ToolbarTheme);
        assertEquals(0xff336699, ((TextView)screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void shuffleButtonToggles()
    {
        ImageView shuffle = (ImageView)screen.findViewById(R.id.indicator_shuffle);
        // The tint while shuffle is off, kept to tell the on state from the off state by their
        // colour filters.
        Object offTint = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Turning shuffle on changes the filter, and turning it off restores one equal to the
        // first.
        assertNotEquals(offTint, shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void repeatButtonCyclesOffOneAll()
    {
        ImageView repeat = (ImageView)screen.findViewById(R.id.indicator_repeat);
        Object offTint = repeat.getColorFilter();

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; ALL_TRACKS and OFF share an
        // icon and differ only in tint.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(repeat));
        assertNotEquals(offTint, repeat.getColorFilter());

        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(repeat));
        assertNotEquals(offTint, repeat.getColorFilter());

        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(repeat));
        assertEquals(offTint, repeat.getColorFilter());
    }

    @Test
    public void modesPersistAcrossRestart()
    {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Destroys the first screen and pumps, so the modes it stored are written before a new
        // screen is launched.
        controller.pause().stop().destroy();
        host.pump();

        Audio619335 next = host.launch(null).get();
        // The new screen starts in ONE_TRACK, and one click on each button turns shuffle off and
        // moves repeat on to ALL_TRACKS, which shows both modes were restored.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf((ImageView)next.findViewById(R.id.indicator_repeat)));
        next.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuShowsAndSetsModes()
    {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The menu's check marks follow the mode set by the shuffle button.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Choosing a menu item returns true and sets the mode, as the rebuilt menu shows.
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The repeat button goes on from the mode that the menu set.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // From ALL_TRACKS, the next mode is OFF.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTrackActions()
    {
        // Gives the device a GSM phone type before the long press.
        shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), AppHost.entries(AppHost.longPress(screen, 0)));
    }

    @Test
    public void shareFromRowSendsThatTrack()
    {
        // Row 1 is Tone B, and its Share sends plain text that names that track.
        AppHost.choose(AppHost.longPress(screen, 1), "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsToast()
    {
        optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeFormatterWritesMinutesSecondsAndHours()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is 59.999 s, which prints as 0:59; 65000 ms is 1 min 5 s, shown as 1:05; and
        // 3605000 ms is 1 h 0 min 5 s, which adds an hours field: 1:00:05.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void sharedTextAddsArtistAndYearInBrackets()
    {
        // The options menu's share describes the list's current track while nothing plays.
        AudioItem item = ((AudioListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItemAt(0);
        // Changes the first row's item, so the share text adds its artist and year in brackets
        // after the title.
        item.artist = "Band";
        item.year = "1999";
        optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone A (Band, 1999)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private List<String> rowTitles()
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows laid out, and here those are all three tracks.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        return titles;
    }

    private static int drawableOf(ImageView view)
    {
        // Robolectric records which resource a drawable was made from, so the icon can be compared
        // by resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The toolbar's menu as the screen has just prepared it. */
    private Menu optionsMenu()
    {
        // Invalidating only schedules the menu rebuild; idling the main looper runs it before the
        // menu is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
    }
}
