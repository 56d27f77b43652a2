package com.mivorio.dev230101.app214423;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): launches the launcher activity under Robolectric, the app's host
 * here, and prints what the screen shows. Left out of the test run; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final Audio20785 activity = new Host().launch().get();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // Only rows laid out as children are printed, so rows off the screen are not listed.
        for (int row = 0; row < activity.recyclerView.getChildCount(); row++) {
            System.out.println("Track " + (row + 1) + ": " + ScreenTest.rowText(activity, row));
        }
    }
}
