package com.ixlerel.dev2092.app54522;

import android.app.Dialog;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8Test {
    private AppHost host;
    private ActivityController<Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8> controller;
    private Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.class).setup();
        activity = controller.get();
        host.deliver();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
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

    private MenuItem contextItem(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + activity.getString(title));
    }

    private Dialog trackInfo(int position) throws Exception {
        activity.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        String title = ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.c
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
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(activity.getString(R.string.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_activity_title),
                activity.toolbar.getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_titles);
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() {
        row(1).performClick();
        host.deliver();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isSelected());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Remote Song", host.audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("High Tone", host.audioService.getNowPlayingText());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.deliver();
        assertEquals(600, host.audioService.getCurrentPosition());
    }

    @Test
    public void modesChangeWithAToastAndStayForTheNextVisit() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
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
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        host.deliver();
        int toasts = ShadowToast.shownToastCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(toasts, ShadowToast.shownToastCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Song http://localhost:8089/files/remote.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatistics() throws Exception {
        Dialog asset = trackInfo(0);
        assertEquals("Tone Generator", text(asset, R.id.artist_text));
        assertEquals("Test Tones", text(asset, R.id.album_text));
        assertEquals("2019", text(asset, R.id.year_text));
        close(asset);

        Dialog remote = trackInfo(2);
        assertEquals("Far Away", text(remote, R.id.artist_text));
        assertEquals("2023", text(remote, R.id.year_text));
        close(remote);

        Dialog stream = trackInfo(3);
        assertTrue(text(stream, R.id.title_text).contains("Station Jingle"));
        assertTrue(text(stream, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertEquals(View.GONE, stream.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void contextShareAndSetAsRingtoneNotificationAndAlarm() {
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_share));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to Remote Song"));

        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            activity.onContextItemSelected(contextItem(1, items[i]));
            host.deliver();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void anOpenTrackInfoDialogSurvivesRecreation() throws Exception {
        trackInfo(0);
        controller.recreate();
        activity = controller.get();
        host.deliver();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Low Tone", text(restored, R.id.title_text));
        assertEquals("Tone Generator", text(restored, R.id.artist_text));
    }
}
