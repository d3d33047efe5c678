package com.ixlerel.dev2092.app54522;

import android.widget.Toast;

final class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$19 implements
        Runnable {
    final Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 this$0;

    Audioplayer_1577560505_8ffa7fbe08_d6a01e1739$19(
            Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
