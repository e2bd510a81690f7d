package com.bosch.smartlife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * SmartSoundApplication as Robolectric hosts it: what the JVM lacks (SoLoader's native
 * library folder, Fresco's native memory) is turned off before and after the app's own onCreate.
 */
public class TestApp extends SmartSoundApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate so that anything the app loads through SoLoader in it runs in
        // test mode.
        SoLoader.setInTestMode();
        super.onCreate();
        // The app's own Fresco setup is shut down and replaced by one using buffer memory and no
        // native code.
        Fresco.shutDown();
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this)
                .setDownsampleEnabled(true).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, builder.build());
    }
}
