package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

/** Reads Glide's decode format, which Glide 3.7.0 keeps package-private. */
public final class GlideDecodeFormat {
    private GlideDecodeFormat() {
    }

    /**
     * This class sits in Glide's package only so tests can reach this getter.
     */
    public static DecodeFormat of(Context context) {
        return Glide.get(context).getDecodeFormat();
    }
}
