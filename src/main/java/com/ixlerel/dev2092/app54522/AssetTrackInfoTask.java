/*
 * Opens the bundled asset's stream, reads it fully into memory and hands the bytes to the
 * inherited tag reader.
 */
package com.ixlerel.dev2092.app54522;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult lookUp(AssetFileDescriptor asset) throws IOException {
        return readTags(readAll(asset.createInputStream()));
    }
}
