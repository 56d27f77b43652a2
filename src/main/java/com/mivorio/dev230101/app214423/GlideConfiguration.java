package com.mivorio.dev230101.app214423;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Requests 32-bit ARGB decoding, which keeps alpha and colour depth but uses more memory
        // than RGB_565.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
