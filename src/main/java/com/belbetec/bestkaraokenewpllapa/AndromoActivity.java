package com.belbetec.bestkaraokenewpllapa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen, titles it, offers Up navigation
 * when a parent screen is reachable and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the toolbar colours are known (-1 where unknown). */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    /** No ad network here: nothing to load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now
        int titleColor = -1;
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            titleColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        }
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), titleColor);
    }

    @Override
    public Intent getParentActivityIntent() {
        Class<?> parent = ParentChecker.findParent(this);
        return parent != null ? new Intent(this, parent) : super.getParentActivityIntent();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the screens' onCreateOptionsMenu once they have filled the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class ParentChecker {

        /** Whether a parent screen named in the activity's parent class names is in the app. */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
