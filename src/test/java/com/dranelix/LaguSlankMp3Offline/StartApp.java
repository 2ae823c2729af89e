package com.dranelix.LaguSlankMp3Offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: its launcher activity run in its host, Robolectric, printing what the screen
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        AppHost host = AppHost.start();
        System.out.println(AppHost.describe(host.launch(null).get()));
    }
}
