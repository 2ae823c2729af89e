package com.dranelix.LaguSlankMp3Offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the activity at index in R.array.activity_000_classes; the app's name for -1
     * or an activity without a label of its own.
     */
    public static String getTitle(Context context, int index)
    {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length))
        {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]);
            try
            {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not in the manifest: fall back to the app's name.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
