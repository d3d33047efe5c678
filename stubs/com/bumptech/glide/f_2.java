/*
 * Stand-in for Glide 3's GlideBuilder under its minified name: it holds the options that a module
 * sets, which the d.a stand-in hands on to the real GlideBuilder.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
