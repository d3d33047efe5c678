package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$17 implements InfoCallback {
    final AudioItem val$item;
    final Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 this$0;

    Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$17(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8, AudioItem audioitem) {
        this$0 = audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is opened with them.
        this$0.removeDialog(3);
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info, artist, album and genre are set to empty strings so no values from
        // an earlier track stay visible.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared; the title and description always come from the item, not
        // from the track info.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5100(this$0);
        this$0.infoAvailable = true;
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5500(this$0);
        this$0.showDialog(2);
    }
}
