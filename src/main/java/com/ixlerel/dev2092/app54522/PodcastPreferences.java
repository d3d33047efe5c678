package com.ixlerel.dev2092.app54522;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type; streaming until another is stored. */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
