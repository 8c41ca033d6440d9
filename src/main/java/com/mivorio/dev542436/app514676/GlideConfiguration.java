package com.mivorio.dev542436.app514676;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    // Decode images in full ARGB_8888 quality.
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER only states a preference, so another format may still be used.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
