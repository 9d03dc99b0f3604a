// Stand-in for the Flutter embedding (not served here; the engine is the host): the engine does the host's part and no more. Its messenger hands a call on a channel name to
// that channel's handler on the calling thread, its texture registry makes SurfaceTextures, and it
// attaches its plugins to itself and to the activity that hosts it.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor ignores its context, where the real engine uses it to load Flutter's native
 * library; destroy only detaches plugins, first from the activity, then from the engine.
 */
public class FlutterEngine {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private long nextTextureId;

    private final BinaryMessenger dartExecutor = new BinaryMessenger() {
        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result result) {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // As the engine does: a handler that throws answers Dart with an error.
                result.error("error", e.getMessage(), null);
            }
        }
    };

    private final TextureRegistry textureRegistry = () -> {
        final long id = nextTextureId++;
        // Made on texture name 0 and registered with no renderer, so nothing drawn here reaches a
        // Flutter frame, unlike the real registry.
        final SurfaceTexture texture = new SurfaceTexture(0);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    };

    private final FlutterPlugin.FlutterPluginBinding pluginBinding =
            new FlutterPlugin.FlutterPluginBinding(dartExecutor, textureRegistry);
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.detachFromActivity();
        for (FlutterPlugin plugin : plugins.plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.plugins.clear();
    }

    /** The engine's plugins: each added one is attached to the engine, and to the activity if there is one. */
    public final class Plugins {
        private final List<FlutterPlugin> plugins = new ArrayList<>();
        private ActivityPluginBinding activityBinding;

        /**
         * A second plugin of the same class is added and attached again here; the real registry
         * ignores it.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void attachToActivity(ActivityPluginBinding binding) {
            activityBinding = binding;
            for (FlutterPlugin plugin : plugins) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(binding);
                }
            }
        }

        public void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            activityBinding = null;
            for (FlutterPlugin plugin : plugins) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }
}
