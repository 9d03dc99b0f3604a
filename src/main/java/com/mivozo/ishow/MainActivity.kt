/*
 * Hosts the Flutter UI and, once the engine is configured, adds the two plugins that give the Dart
 * side its native calls.
 */
package com.mivozo.ishow

import com.mivozo.csign.CsignPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The launcher: the Flutter host, with the app's two method channels registered on its engine.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(IShowPlugin())
        flutterEngine.plugins.add(CsignPlugin())
    }
}
