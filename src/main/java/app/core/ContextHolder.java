/*
 * A singleton that stores the application context passed to init. getContext returns null until
 * then, and a later init replaces the stored context.
 */
package app.core;

import android.content.Context;

/**
 * Keeps the application context for code that is given none.
 */
public final class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private Context context;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context rather than the given one holds no activity alive.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
