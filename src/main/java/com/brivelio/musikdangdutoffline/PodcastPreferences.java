/*
 * Reads app settings from the default SharedPreferences; currently only the player type.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The player type stored under "player_type" in the default preferences, STREAM when unset.
    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
