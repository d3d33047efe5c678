package com.ixlerel.dev2092.app54522;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decodes images as full 32-bit ARGB instead of the lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
