package com.ixlerel.dev2092.app54522;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the shared AudioScreenCase checks for another player activity, given its class, title
 * string, index triple and the tag strings expected on this screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577561338_83a46feb82_d7e97d1852Test extends AudioScreenCase<Audioplayer_1577561338_83a46feb82_d7e97d1852> {
    @Override
    protected Class<Audioplayer_1577561338_83a46feb82_d7e97d1852> activityClass() {
        return Audioplayer_1577561338_83a46feb82_d7e97d1852.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audioplayer_1577561338_83a46feb82_d7e97d1852_activity_title;
    }

    @Override
    protected int[] assetRemoteStream() {
        return new int[]{0, 2, 3};
    }

    @Override
    protected String[] tags() {
        return new String[]{"Drum Machine", "Beats", "2022", "Far Away"};
    }
}
