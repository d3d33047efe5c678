/*
 * Runs the shared AudioScreenCase checks against a screen whose playlist manager expands a
 * playlist file into more tracks, which is why the expected titles are overridden. It adds tests
 * for refreshing the playlist, refreshing while a shuffled track plays, recreating the activity
 * while a load is pending, and the notification's target. The fields activity, controller and host
 * come from the base case, and each action is followed by host.deliver before the assertions read
 * the result.
 */
package com.ixlerel.dev2092.app54522;

import android.app.PendingIntent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739Test extends AudioScreenCase<Audioplayer_1577560505_8ffa7fbe08_d6a01e1739> {
    @Override
    protected Class<Audioplayer_1577560505_8ffa7fbe08_d6a01e1739> activityClass() {
        return Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_activity_title;
    }

    /** The manager expands the chimes playlist file into its two tracks. */
    @Override
    protected String[] titles() {
        // Four titles where the playlist file lists fewer entries: Chime and Remote Bell come from
        // the expanded chimes file.
        return new String[]{"Chime", "Remote Bell", "Remote Song", "Test Radio"};
    }

    @Override
    protected int[] assetRemoteStream() {
        return new int[]{0, 1, 3};
    }

    @Override
    protected String[] tags() {
        return new String[]{"Bell Works", "Chimes", "2020", "Bell Works"};
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Refresh must replace the shared playlist object rather than refill it, and must end with
        // status SAVED and four tracks.
        Playlist before = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.deliver();
        Playlist after = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.readStatus(activity));
        assertEquals(4, after.size());
        assertEquals(false, before == after);
    }

    @Test
    public void refreshKeepsTheShuffledPlayingTrackCurrent() {
        row(0).performClick();
        host.deliver();
        // Shuffle is switched on again, up to 50 times, until the reshuffle moves the playing
        // track off index 0, so the refresh starts from a shuffled position.
        for (int i = 0; i < 50 && host.audioService.getPlaylist().getCurrentIndex() == 0; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            host.deliver();
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.deliver();
        // After the refresh, the current item must still be Chime, the track started from row 0.
        assertEquals("Chime", host.audioService.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void aPendingAssetInfoOutlivesRecreationWhileThePlaylistLoads() {
        // Opens the track info for row 0 and then recreates the activity while the playlist load
        // has not yet finished.
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        controller.recreate();
        activity = controller.get();
        // The platform's part: the new activity recreates its progress dialog before the load ends.
        activity.showDialog(3);
        host.deliver();
        // All four expanded tracks reach the list of the recreated activity.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theNotificationOfAnExpandedPlaylistOpensThisScreen() {
        row(0).performClick();
        host.deliver();
        PendingIntent open = shadowOf(host.audioService).getLastForegroundNotification().contentIntent;
        // The content intent of the foreground notification must name this activity class.
        assertEquals(activityClass().getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
