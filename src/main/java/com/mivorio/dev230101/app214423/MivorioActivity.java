/*
 * Base screen that first lets the subclass set its layout, then, when the subclass enables it,
 * makes the layout's toolbar view the action bar. Subclasses answer the abstract hooks.
 * ParentChecker uses getParentClassNamesArray to look for a parent screen class that exists in the
 * app.
 */
package com.mivorio.dev230101.app214423;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: it sets the screen's layout and makes the layout's toolbar the
 * action bar. Subclasses answer the hooks that describe them.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Tells whether a screen can reach one of the parent screens that it names. */
    public static class ParentChecker {
        /**
         * Returns true at the first named parent, other than the screen's own class, that loads as
         * an Activity under the app's package. With package com.x and parents {"Detail", "Main"},
         * the screen com.x.Detail skips Detail and checks com.x.Main.
         */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            final String[] parents = activity.getParentClassNamesArray();
            final String prefix = activity.getPackageName() + ".";
            for (String parent : parents) {
                if (!(prefix + parent).equals(activity.getClass().getName())) {
                    try {
                        if (Activity.class.isAssignableFrom(Class.forName(prefix + parent))) {
                            return true;
                        }
                    } catch (ClassNotFoundException ignored) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar lives in the layout this sets.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
    }

    /**
     * Sets both the window title and the action bar's title; the action bar may be absent.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void onToolbarSwatchReady(int color, int position);

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
