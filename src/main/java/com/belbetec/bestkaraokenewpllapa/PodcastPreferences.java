/*
 * Reads the podcast PlayerType stored under podcast_player_type, STREAM when unset; a stored
 * string that is not a PlayerType name makes valueOf throw.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYER_TYPE = "podcast_player_type";

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
