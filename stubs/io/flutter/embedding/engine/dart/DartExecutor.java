// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor extends BinaryMessenger {

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
