package com.ixlerel.dev2092.app54522;

import android.widget.Toast;

final class Audioplayer_1577561338_83a46feb82_d7e97d1852$19 implements java.lang.Runnable {
    final Audioplayer_1577561338_83a46feb82_d7e97d1852 this$0;

    Audioplayer_1577561338_83a46feb82_d7e97d1852$19(Audioplayer_1577561338_83a46feb82_d7e97d1852 audioplayer_1577561338_83a46feb82_d7e97d1852) {
        super();
        this.this$0 = audioplayer_1577561338_83a46feb82_d7e97d1852;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
