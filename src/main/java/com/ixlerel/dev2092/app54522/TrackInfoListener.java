package com.ixlerel.dev2092.app54522;

/** Receives what a TrackInfoTask found; a cancelled lookup reaches only the two-argument form. */
public interface TrackInfoListener {
    default void onTrackInfoResult(DownloadResult result) {
    }

    default void onTrackInfoResult(DownloadResult result, DownloadResultStatus status) {
        // Cancelled results stop here, so one-argument implementations never see a cancelled
        // lookup's empty result.
        if (status != DownloadResultStatus.CANCELLED) {
            onTrackInfoResult(result);
        }
    }
}
