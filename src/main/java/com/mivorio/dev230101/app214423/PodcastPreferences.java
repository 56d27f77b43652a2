/*
 * Reads the player mode by name from the default shared preferences and gives STREAM when none is
 * stored; a stored name that matches no mode makes valueOf throw.
 */
package com.mivorio.dev230101.app214423;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PREF_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
