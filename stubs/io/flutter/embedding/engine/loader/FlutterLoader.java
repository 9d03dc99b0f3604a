// Stand-in for the Flutter embedding (not served here; the engine is the host): there is no Dart code to load, so starting only records that it was asked.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/**
 * Starting loads nothing here; the real loader loads Flutter's native library.
 */
public final class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public boolean initialized() {
        return initialized;
    }
}
