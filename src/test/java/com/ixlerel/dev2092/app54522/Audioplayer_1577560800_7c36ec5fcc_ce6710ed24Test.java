package com.ixlerel.dev2092.app54522;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the shared AudioScreenCase checks for one more player activity, given its class, title
 * string, index triple and the tag strings expected on this screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577560800_7c36ec5fcc_ce6710ed24Test extends AudioScreenCase<Audioplayer_1577560800_7c36ec5fcc_ce6710ed24> {
    @Override
    protected Class<Audioplayer_1577560800_7c36ec5fcc_ce6710ed24> activityClass() {
        return Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_activity_title;
    }

    @Override
    protected int[] assetRemoteStream() {
        return new int[]{0, 2, 1};
    }

    @Override
    protected String[] tags() {
        return new String[]{"Radio Lab", "Signals", "2021", "Far Away"};
    }
}
