// Stand-in for the Flutter embedding (not served here; the engine is the host): the listeners an activity hands its results and intents to.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Lacks the real registry's other listeners, such as UserLeaveHintListener.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
