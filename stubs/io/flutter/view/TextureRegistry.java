// Stand-in for the Flutter embedding (not served here; the engine is the host): the registry of textures that Flutter draws; each entry owns a SurfaceTexture.
package io.flutter.view;

import android.graphics.SurfaceTexture;

/**
 * The real registry also registers existing SurfaceTextures.
 */
public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
