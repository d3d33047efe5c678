package com.ixlerel.dev2092.app54522;

import android.widget.Toast;

final class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$19 implements Runnable {
    final Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 this$0;

    Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8$19(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8) {
        this$0 = audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast in place of the info dialog.
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
