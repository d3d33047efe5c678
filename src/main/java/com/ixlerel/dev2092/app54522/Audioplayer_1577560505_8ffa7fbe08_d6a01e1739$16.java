package com.ixlerel.dev2092.app54522;

final class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$16 implements ListenerStatsLoader.DataListener {

	final Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 this$0;
	final AudioItem val$item;

	Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$16(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 audioplayer, AudioItem audioitem) {
	    this$0 = audioplayer;
	    val$item = audioitem;
	}

	@Override
	public final void onError(String result, int statusCode) {
        // Only status codes -3 and -1 keep the returned text on the activity; other errors are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastBadHtml = result;
        }
	}

	@Override
	public final void onLoaded(ListenerStats statistics) {
        // Stats are handed back together with the item this request was made for, not whatever
        // item is current by then.
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.access$3300(this$0, val$item, statistics);
	}
}
