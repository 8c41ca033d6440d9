/*
 * Configures how Glide builds its image loader by setting the bitmap decode format, and registers
 * no extra components.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    // Decode images in full ARGB_8888 quality.
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
