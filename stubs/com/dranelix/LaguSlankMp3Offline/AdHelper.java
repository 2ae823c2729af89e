// Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad layout
// empty and hidden.
package com.dranelix.LaguSlankMp3Offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void showAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void onActivityRestart()
    {
    }
}
