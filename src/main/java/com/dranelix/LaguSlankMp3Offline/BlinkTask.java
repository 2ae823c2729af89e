package com.dranelix.LaguSlankMp3Offline;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the creating thread while running is set. The
 * owner starts it by posting tick and setting running; reset() stops it.
 */
public class BlinkTask
{
    public boolean running;
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public final Runnable tick;

    public BlinkTask(final Runnable action)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                if (!running)
                    return;
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    public void reset()
    {
        handler.removeCallbacks(tick);
        running = false;
    }
}
