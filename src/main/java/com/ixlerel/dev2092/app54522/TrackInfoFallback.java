package com.ixlerel.dev2092.app54522;

/**
 * Shows the track-info dialog using only the item's own title and description, all other fields
 * blank.
 */
final class TrackInfoFallback implements Runnable {
    final Audioplayer outer;
    final AudioItem item;

    TrackInfoFallback(Audioplayer audioplayer, final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer.resetTrackInfo(outer);
        Audioplayer.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
