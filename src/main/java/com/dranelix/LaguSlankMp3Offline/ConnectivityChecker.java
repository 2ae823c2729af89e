package com.dranelix.LaguSlankMp3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the network state of the application context that AudioCacheService hands over;
 * without one it assumes the network is up.
 */
public final class ConnectivityChecker
{
    private static Context context;

    private ConnectivityChecker()
    {
    }

    static void setContext(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    public static boolean isAvailable()
    {
        if (context == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return true;
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    /**
     * Downloads have no conditions of their own, so they can run whenever the network is up.
     */
    public static boolean canDownloadNow()
    {
        return isAvailable();
    }
}
