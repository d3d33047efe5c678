/*
 * Provides the shared tests for every audio screen; a subclass supplies the activity class, its
 * title resource and the positions and tags of its tracks. Each test gets a fresh AppHost and
 * activity in setUp and acts through views, menus and context menus. After each action it calls
 * host.deliver, so started services and main-looper work finish before the assertions. Row titles
 * come from a string array named after the activity class, and the track info dialog is awaited
 * across its lookup thread.
 */
package com.ixlerel.dev2092.app54522;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio screen, driven through the real activity as the app joins it. Each screen's
 * test names its activity and the positions and tags of its asset, remote and live-stream tracks.
 */
public abstract class AudioScreenCase<A extends AndromoActivity> {
    /**
     * Replaced in each setUp; controller and activity are replaced again whenever open or a
     * recreation runs.
     */
    protected AppHost host;
    protected ActivityController<A> controller;
    protected A activity;

    protected abstract Class<A> activityClass();

    protected abstract int titleRes();

    /** Positions of an asset track, a remote track and the live stream. */
    protected abstract int[] assetRemoteStream();

    /** The asset track's artist, album and year, and the remote track's artist. */
    protected abstract String[] tags();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The host must exist first: it registers the AudioService binder that the activity
        // reaches when it binds during setup.
        open();
    }

    /** Its receivers go with it, as they would with the test's process. */
    @After
    public void tearDown() {
        // When a test reopened the screen, this ends the second activity.
        controller.pause().stop().destroy();
    }

    protected void open() {
        controller = Robolectric.buildActivity(activityClass()).setup();
        activity = controller.get();
        // Lets the activity's service start and binding settle before a test looks.
        host.deliver();
    }

    protected View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows not laid out have no holder, so the list scrolls there first.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            // Lets the pending layout pass run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    protected MenuItem contextItem(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Calls the listener PlaylistAdapter set on the row, which hands the menu and the row's
        // position to the activity.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        // Matching is by displayed title, so with two items of the same text the first is
        // returned.
        throw new AssertionError("no " + activity.getString(title));
    }

    private Dialog trackInfo(int position) throws Exception {
        activity.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        String title = ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
        // The loading dialog is a ProgressDialog, itself an AlertDialog, so it is excluded; the
        // title check keeps an earlier track's dialog from counting.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it, where a phone
     * prepares it on every show: the closed dialog is removed so the next one is prepared.
     */
    private void close(Dialog dialog) {
        dialog.dismiss();
        // Id 2 is the one the recreation test shows again.
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The row titles: the screen's track titles, unless its manager expands them. */
    protected String[] titles() {
        // A class named X gives the array X_track_titles; getIdentifier gives 0 when no such array
        // exists.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                activityClass().getSimpleName() + "_track_titles", "array", activity.getPackageName()));
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(activity.getString(titleRes()),
                activity.toolbar.getTitle());
        String[] titles = titles();
        // One adapter item per title, and each row's first text line shows its title in the same
        // order.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() {
        String[] titles = titles();
        row(1).performClick();
        host.deliver();
        assertEquals(titles[1], text(R.id.track_title));
        // AppHost makes every track one second long, and 1000 ms formats as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Selected, not just activated, because row 1 is current and playing.
        assertTrue(row(1).isSelected());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Next and previous follow list order here, so the screen needs at least three tracks and
        // shuffle off.
        click(R.id.next);
        assertEquals(titles[2], host.audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals(titles[1], host.audioService.getNowPlayingText());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; 600 ms lies
        // inside the one-second track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.deliver();
        assertEquals(600, host.audioService.getCurrentPosition());
    }

    @Test
    public void withShuffleOnATappedRowPlaysTheTitleItShows() {
        row(0).performClick();
        host.deliver();
        // Paused before shuffle is turned on; each tap then must play the title the row shows, not
        // a shuffled one.
        click(R.id.pause);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        host.deliver();
        for (int i = 0; i < titles().length; i++) {
            String shown = ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString();
            row(i).performClick();
            host.deliver();
            assertEquals(shown, host.audioService.getNowPlayingText());
        }
    }

    @Test
    public void modesChangeWithAToastAndStayForTheNextVisit() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // Destroyed before open so only one activity is live; the new one must read the modes the
        // old one stored.
        controller.pause().stop().destroy();

        open();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsShareStopAndGoToTheCurrentTrack() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Nothing has played yet, so there is no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        host.deliver();
        int toasts = ShadowToast.shownToastCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With row 2 current, going to it shows no toast, so the count stays.
        assertEquals(toasts, ShadowToast.shownToastCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share text begins with the listening_to string filled with the playing title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, titles()[2])));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver();
        assertTrue(host.audioService.isStopped());
        // After stop the play button is the one visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatistics() throws Exception {
        int[] positions = assetRemoteStream();
        Dialog asset = trackInfo(positions[0]);
        assertEquals(tags()[0], text(asset, R.id.artist_text));
        assertEquals(tags()[1], text(asset, R.id.album_text));
        assertEquals(tags()[2], text(asset, R.id.year_text));
        // Closed and removed so the next track's dialog is prepared afresh.
        close(asset);

        Dialog remote = trackInfo(positions[1]);
        // The remote track's artist comes from the remote side AppHost starts.
        assertEquals(tags()[3], text(remote, R.id.artist_text));
        close(remote);

        Dialog stream = trackInfo(positions[2]);
        assertTrue(text(stream, R.id.title_text).contains("Station Jingle"));
        // The max listener figure, 32, comes from the stream's statistics page; a live stream
        // shows no artist row.
        assertTrue(text(stream, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertEquals(View.GONE, stream.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void contextShareAndSetAsRingtoneNotificationAndAlarm() {
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_share));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(activity.getString(R.string.listening_to, titles()[2])));

        // Needed by the default ringtone write and the copy to shared storage.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Each type uses the asset track, since SetRingtoneService refuses remote and
            // live-stream tracks.
            activity.onContextItemSelected(contextItem(assetRemoteStream()[0], items[i]));
            // deliver runs SetRingtoneService through AppHost on this thread, so the default is
            // set before the assertion.
            host.deliver();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void anOpenTrackInfoDialogSurvivesRecreation() throws Exception {
        Dialog open = trackInfo(assetRemoteStream()[0]);
        // The old activity is destroyed and a new one built, so the field is read again.
        controller.recreate();
        activity = controller.get();
        host.deliver();
        // The platform's part: the new activity recreates its managed dialog from the saved state.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance with the same title and tags shows the track info was kept through
        // the saved state.
        assertTrue(restored != open);
        assertTrue(restored.isShowing());
        assertEquals(titles()[assetRemoteStream()[0]], text(restored, R.id.title_text));
        assertEquals(tags()[0], text(restored, R.id.artist_text));
    }
}
