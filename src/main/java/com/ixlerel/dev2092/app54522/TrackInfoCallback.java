package com.ixlerel.dev2092.app54522;

/**
 * Fills the player's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audioplayer outer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer audioplayer, final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        // Prepared after the fields are set, unlike TrackInfoFallback, which prepares first.
        Audioplayer.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
