// Stand-in for the Flutter embedding (not served here; the engine is the host): the plugin interface and the binding an engine hands its plugins.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

/**
 * The binding here holds only messenger and textures; the real one also offers the application
 * context.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger, TextureRegistry textureRegistry) {
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public TextureRegistry getTextureRegistry() {
            return textureRegistry;
        }
    }
}
