// Stand-in for Flutter's process-wide engine cache: a plain map from key to engine.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    /**
     * Here a null engine is stored as a null entry; Flutter's put removes the key instead.
     */
    public void put(String engineId, FlutterEngine engine) {
        engines.put(engineId, engine);
    }
}
