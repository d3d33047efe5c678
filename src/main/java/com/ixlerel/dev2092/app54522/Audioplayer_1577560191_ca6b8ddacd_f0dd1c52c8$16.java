package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$16 implements DataSource.DataListener {
    final AudioItem val$item;
    final Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 this$0;

    Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$16(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8, AudioItem audioitem) {
        this$0 = audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8;
        val$item = audioitem;
    }

    @Override
    public final void onItemResolved(ListenerStats listenerstats) {
        // The resolved stats are handed to the player together with the item captured when this
        // listener was made.
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.access$3300(this$0, val$item, listenerstats);
    }

    @Override
    public final void onItemStatus(String s, int i) {
        // Only statuses -3 and -1 are kept as the status message; other codes are dropped.
        if (i == -3 || i == -1) {
            this$0.statusMessage = s;
        }
    }
}
