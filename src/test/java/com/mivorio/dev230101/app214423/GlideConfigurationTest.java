/*
 * Checks that Glide, as set up for the running application, decodes with PREFER_ARGB_8888. This
 * shows that the module declared in the manifest was applied. The format is read through a helper
 * placed in Glide's own package.
 */
package com.mivorio.dev230101.app214423;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideDecodeFormat;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesWithAlpha() {
        // Glide's own default is RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, GlideDecodeFormat.of(RuntimeEnvironment.getApplication()));
    }
}
