package com.mivorio.dev230101.app214423;

import android.content.Context;

/**
 * Holds static lookups only and is never instantiated.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The title of the activity at this index of activity_000_classes, or "" for none. */
    public static String getTitle(Context context, int activityIndex) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative or out-of-range index gives "" instead of throwing. The array is read from
        // resources on every call.
        return activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex] : "";
    }
}
