/*
 * Registers itself with the app's LocalBroadcastManager for the given actions and keeps every
 * matching intent in arrival order. extras and last idle the main looper first, so broadcasts
 * queued by the code under test are received before the list is read. close unregisters it from
 * the application's manager.
 */
package com.ixlerel.dev2092.app54522;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the local broadcasts of the given actions, as the screens receive them. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added, so intents that carry it still match; a filter matches
        // only if it holds all of an intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The string extra of every received broadcast of that action, in order. */
    List<String> extras(String action, String extra) {
        // Returns null entries for intents that lack the extra, so the size still counts every
        // broadcast of that action.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Scans from the newest, so the most recent match wins; returns null when no broadcast of
        // that action has arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
