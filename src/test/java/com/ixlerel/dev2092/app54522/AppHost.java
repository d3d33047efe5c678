package com.ixlerel.dev2092.app54522;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.RemoteStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in screen tests, as a phone would do it: the app's services run when started or
 * bound, every track decodes as one second of audio, shared storage is mounted and the remote side
 * is up.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    AppHost() throws Exception {
        // The remote side comes up from stubs/standin/www before any service or screen is built.
        RemoteStandIn.start(new File("stubs/standin/www"));
        // Every source lasts 1000 ms, which screens show as the total "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands out this same instance's binder, so the activity and the
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Runs the main looper and every service that was started, until nothing is left to do. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Services run in the order they were started. Services started while handling one are
        // picked up by the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> service = Class.forName(next.getComponent().getClassName());
                if (service == AudioService.class) {
                    // AudioService keeps its single created instance across commands.
                    audioService.onStartCommand(next, 0, 1);
                } else {
                    // Any other service is taken to be an IntentService, built fresh for each
                    // intent and run synchronously.
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), next).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each intent lets what it posted run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work off the main thread, such as a track-info lookup, to come back. */
    void await(BooleanSupplier done) throws InterruptedException {
        // The wait is 1000 rounds with a 10 ms sleep each, roughly ten seconds plus delivery time,
        // before failing.
        for (int i = 0; i < 1000; i++) {
            deliver();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
