package com.dranelix.LaguSlankMp3Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeHelper
{
    private ThemeHelper()
    {
    }

    /**
     * The resource id that the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveAttrValue(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The context's theme with the given theme resource laid over it.
     */
    public static Context resolveThemeRes(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int themeAccentColor(Context themed)
    {
        return resolveColor(themed, R.attr.colorAccent, Color.WHITE);
    }

    /**
     * The theme's normal control colour, or fallback when the theme has none.
     */
    public static int themeControlColor(Context themed, int fallback)
    {
        return resolveColor(themed, R.attr.colorControlNormal, fallback);
    }

    /**
     * The colour of the theme attribute, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return array.getColor(0, fallback);
        }
        finally
        {
            array.recycle();
        }
    }
}
