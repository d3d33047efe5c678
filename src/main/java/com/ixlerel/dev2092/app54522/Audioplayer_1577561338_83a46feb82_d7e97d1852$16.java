package com.ixlerel.dev2092.app54522;

/**
 * Bound to one item, so incoming metadata is always forwarded together with that item.
 */
final class Audioplayer_1577561338_83a46feb82_d7e97d1852$16 implements DataSource.DataListener {
    final Audioplayer_1577561338_83a46feb82_d7e97d1852 this$0;
    final com.ixlerel.dev2092.app54522.AudioItem val$item;

    Audioplayer_1577561338_83a46feb82_d7e97d1852$16(Audioplayer_1577561338_83a46feb82_d7e97d1852 audioplayer_1577561338_83a46feb82_d7e97d1852, com.ixlerel.dev2092.app54522.AudioItem audioItem) {
        super();
        this.this$0 = audioplayer_1577561338_83a46feb82_d7e97d1852;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(com.ixlerel.dev2092.app54522.ListenerStats listenerStats) {
        Audioplayer_1577561338_83a46feb82_d7e97d1852.access$3300(this.this$0, this.val$item, listenerStats);
    }

    @Override
    public final void onStatus(String foregroundActivityChanged_whatChanged, int notification) {
        // Only statuses -3 and -1 store the string in lastBadHtml. All other statuses are ignored.
        if (notification == -3 || notification == -1) {
            this.this$0.lastBadHtml = foregroundActivityChanged_whatChanged;
        }
    }
}
