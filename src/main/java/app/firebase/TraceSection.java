/*
 * Package-private wrappers over android.os.Trace; every begin needs a matching end on the same
 * thread.
 */
package app.firebase;

import android.os.Trace;

/**
 * A named section of the system trace; sections nest and end in reverse order.
 */
final class TraceSection {

    private TraceSection() {
    }

    static void begin(String name) {
        Trace.beginSection(name);
    }

    static void end() {
        Trace.endSection();
    }
}
