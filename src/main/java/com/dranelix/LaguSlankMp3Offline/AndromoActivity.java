package com.dranelix.LaguSlankMp3Offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the subclass's content, installs its toolbar as the action
 * bar and reports the toolbar colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // No swatch colour is taken from any image, so the subclass gets -1 (none).
        onToolbarSwatchReady(-1, 0);
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    /**
     * The subclass has already inflated its menu into the given one; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
    {
        return true;
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * color is the toolbar's swatch colour, or -1 for none; theme is the toolbar theme resource.
     */
    protected abstract void onToolbarSwatchReady(int color, int theme);

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    public static class ParentNavigation
    {
        /**
         * True when the manifest names a parent activity for the given one.
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
