package com.solvefen.audioThumb;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.nio.ByteBuffer;

import loader.AudioThumbLoaderFactory;

/**
 * Base registration runs first; the audio loader is then put in front of the String loaders.
 * Glide finds this module through com.bumptech.glide.GeneratedAppGlideModuleImpl, which Glide's
 * annotation processor generates.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // Registers the audio thumbnail loader for String models with ByteBuffer data
        registry.prepend(String.class, ByteBuffer.class, new AudioThumbLoaderFactory(context));
    }
}
