/*
 * Runs the shared AudioScreenCase checks against one player activity, supplying its class, its
 * title string, and the index triple and tag strings that the base case checks this screen
 * against.
 */
package com.ixlerel.dev2092.app54522;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8Test extends AudioScreenCase<Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8> {
    @Override
    protected Class<Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8> activityClass() {
        return Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_activity_title;
    }

    @Override
    protected int[] assetRemoteStream() {
        return new int[]{0, 2, 3};
    }

    @Override
    protected String[] tags() {
        return new String[]{"Tone Generator", "Test Tones", "2019", "Far Away"};
    }
}
