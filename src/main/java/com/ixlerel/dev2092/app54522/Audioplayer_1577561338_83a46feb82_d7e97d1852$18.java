package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577561338_83a46feb82_d7e97d1852$18 implements java.lang.Runnable {
    final Audioplayer_1577561338_83a46feb82_d7e97d1852 this$0;
    final com.ixlerel.dev2092.app54522.AudioItem val$item;

    Audioplayer_1577561338_83a46feb82_d7e97d1852$18(Audioplayer_1577561338_83a46feb82_d7e97d1852 audioplayer_1577561338_83a46feb82_d7e97d1852, com.ixlerel.dev2092.app54522.AudioItem audioItem) {
        super();
        this.this$0 = audioplayer_1577561338_83a46feb82_d7e97d1852;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1577561338_83a46feb82_d7e97d1852.access$5300(this.this$0);
        Audioplayer_1577561338_83a46feb82_d7e97d1852.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1577561338_83a46feb82_d7e97d1852.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
