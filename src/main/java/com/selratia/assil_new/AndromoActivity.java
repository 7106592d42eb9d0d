package com.selratia.assil_new;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, shows the
 * action bar as the toolbar, offers Up to the first parent class the screen names, and calls the
 * swatch and delayed-ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay before onDelayedAdLoad, in ms. */
    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Tells whether a screen runs under a theme family, read off the name of the theme the
     * manifest gives the activity (or the application).
     */
    public static class ActivityHelper {

        public boolean isParentReachable(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    ComponentName component = ((Activity) context).getComponentName();
                    theme = context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // falls back to the application theme
                }
            }
            return theme != 0
                    && context.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName.toLowerCase());
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives this screen a swatch: -1 for none, and the accent derives from the theme.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether Up leads to the first class of getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** When true the base colours the window itself; screens that colour their own parts say false. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** Called once the toolbar's swatch is known; -1 stands for none. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (getHandleCustomWindowColor() && swatchColor != -1) {
            getWindow().getDecorView().setBackgroundColor(swatchColor);
        }
    }

    /** Called a moment after the screen is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The screen's menu is inflated; shows it when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
