/*
 * Runs SetRingtoneService on an asset track for each ringtone type and checks what it broadcasts
 * and which system default it changes. setAs builds the AudioItem and its intent and runs the
 * service synchronously. read drains a stream into bytes so that the copied track can be compared
 * with the asset byte for byte. The error path uses an asset name that does not exist in FOLDER.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.ixlerel.dev2092.app54522.SetRingtoneService.";
    /**
     * The asset folder; item URIs are file names inside it, as the asset read in the first test
     * shows.
     */
    private static final String FOLDER = "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0";

    private Context context;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The device's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = new Broadcasts(context, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    private void setAs(String asset, int type) {
        AudioItem item = new AudioItem();
        item.uri = asset;
        item.title = "High Tone";
        // With type ASSET the uri is a bare file name, paired with EXTRA_AUDIO_FOLDER, which the
        // first test mirrors as FOLDER + "/high_tone.mp3".
        item.type = AudioItem.TrackType.ASSET;
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type)).create().handleIntent();
    }

    private static byte[] read(java.io.InputStream in) throws Exception {
        // try-with-resources closes the stream passed in, so callers hand over an open stream and
        // never close it themselves.
        try (java.io.InputStream stream = in) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end and, with an 8192-byte buffer, blocks for at least one
            // byte otherwise, so the loop stops only at the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void eachTypeGetsTheCopiedTrackAsItsDefault() throws Exception {
        byte[] track = read(context.getAssets().open(FOLDER + "/high_tone.mp3"));
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Clearing the recorded broadcasts makes last() see only the broadcast from this
            // round.
            broadcasts.received.clear();
            setAs("high_tone.mp3", type);
            assertEquals(type, broadcasts.last(SERVICE + "RINGTONE_SET").getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(chosen);
            // The content behind the new default URI must equal the asset bytes, so the whole
            // track was copied.
            assertArrayEquals(track, read(context.getContentResolver().openInputStream(chosen)));
        }
        // Three distinct media store entries, one per type.
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))).size());
    }

    @Test
    public void aMissingAssetIsAnErrorAndChangesNoDefault() {
        setAs("missing.mp3", RingtoneManager.TYPE_ALARM);
        // The message formats the track title and the label of the chosen type into
        // unable_to_set_track; for TYPE_ALARM that label is alarm_sound.
        assertEquals(context.getString(R.string.unable_to_set_track, "High Tone", context.getString(R.string.alarm_sound)),
                broadcasts.last(SERVICE + "ERROR").getStringExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE"));
        assertNull(broadcasts.last(SERVICE + "RINGTONE_SET"));
        // No alarm default exists before this test, so null shows that the failure left it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
