// Stand-in for Flutter's Dart executor: there is no Dart VM here, so an entrypoint starts nothing.
package io.flutter.embedding.engine.dart;

public class DartExecutor {
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    public static class DartEntrypoint {
        /**
         * This carries no bundle path or function name, unlike Flutter's createDefault, which
         * names the app bundle and main.
         */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
