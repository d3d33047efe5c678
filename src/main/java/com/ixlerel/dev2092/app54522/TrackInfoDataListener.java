package com.ixlerel.dev2092.app54522;

/**
 * Reports listener statistics for one item back to the player; errors only keep the returned HTML.
 */
final class TrackInfoDataListener implements ListenerStatsTask.DataListener {
    final Audioplayer outer;
    final AudioItem item;

    TrackInfoDataListener(Audioplayer audioplayer, final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onStats(final ListenerStats listenerStats) {
        Audioplayer.showListenerStats(outer, item, listenerStats);
    }
}
