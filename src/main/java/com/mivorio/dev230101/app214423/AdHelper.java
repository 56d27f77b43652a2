// Ad stand-in (see README): no ad network is reached. It fills the ad area with a plain
// placeholder label so that the screen's layout shows where an ad would go.
package com.mivorio.dev230101.app214423;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // The label is added only to an empty layout, so repeated calls never stack labels. A null
        // layout is ignored.
        if (adLayout != null && adLayout.getChildCount() == 0) {
            final TextView placeholder = new TextView(activity);
            placeholder.setText(R.string.ad_placeholder);
            adLayout.addView(placeholder);
        }
    }

    /** Nothing is held between loads, so there is nothing to reset. */
    public static void reset() {
    }
}
