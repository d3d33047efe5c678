package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 this$0;

    Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$18(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8, AudioItem audioitem) {
        this$0 = audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback used when no track info can be fetched: it shows dialog 2 with only the item's
        // title and description.
        this$0.removeDialog(3);
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5300(this$0);
        // Here access$5500 runs before the fields are set, while the track info callback runs it
        // after setting infoAvailable.
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$5100(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }
}
