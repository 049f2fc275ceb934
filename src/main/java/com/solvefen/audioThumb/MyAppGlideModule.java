package com.solvefen.audioThumb;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.nio.ByteBuffer;

import glidemodule.BaseGlideModule;
import loader.AudioThumbLoaderFactory;

/**
 * Base registration runs first, so this loader is added after the components the base module
 * registers.
 */
public final class MyAppGlideModule extends BaseGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // Registers the audio thumbnail loader for String models with ByteBuffer data
        registry.o(String.class, ByteBuffer.class, new AudioThumbLoaderFactory(context));
    }
}
