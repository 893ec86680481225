// Stand-in for Flutter's embedding (io.flutter.embedding.engine.FlutterEngine): holds the
// DartExecutor through which the Dart app and the platform exchange messages.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Needs no Context, unlike Flutter's FlutterEngine constructors.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
