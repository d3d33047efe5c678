package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$17 implements InfoCallback {

	final Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 this$0;
	final AudioItem val$item;

	Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$17(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 audioplayer, AudioItem audioitem) {
	    this$0 = audioplayer;
	    val$item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.access$5500(this$0);
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        this$0.showDialog(2);
	}
}
