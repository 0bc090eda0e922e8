/*
 * Configures Glide through its module hook so that it prefers 32-bit ARGB_8888 bitmaps when
 * decoding; it registers no extra components.
 */
package net.mivorio.dev341420.app413745;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;

import android.content.Context;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
