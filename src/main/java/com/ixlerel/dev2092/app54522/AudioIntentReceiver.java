/*
 * Broadcast receiver whose onReceive is empty, so any broadcast delivered to it is accepted and
 * dropped.
 */
package com.ixlerel.dev2092.app54522;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
