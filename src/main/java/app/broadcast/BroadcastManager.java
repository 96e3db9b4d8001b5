/*
 * Delivers intents within the process. send picks every registered receiver whose filter holds the
 * intent's action and posts its onReceive to the main thread. Registrations live in one static
 * list guarded by its own lock, so every instance from getInstance shares them; instances differ
 * only in the context they pass on.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts inside the app: a sent intent reaches, on the main thread, every receiver registered
 * here whose filter matches its action.
 */
public final class BroadcastManager {

    /**
     * Registering the same receiver twice gives two entries, so it gets each matching intent
     * twice; unregister removes both entries.
     */
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private final Context context;

    private BroadcastManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BroadcastManager getInstance(Context context) {
        return new BroadcastManager(context);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(new Registration(receiver, filter));
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.removeIf(registration -> registration.receiver == receiver);
        }
    }

    public void send(Intent intent) {
        List<BroadcastReceiver> receivers = new ArrayList<>();
        // Matches are copied under the lock and delivered outside it. A receiver unregistered
        // after this point still gets this intent.
        synchronized (REGISTRATIONS) {
            for (Registration registration : REGISTRATIONS) {
                if (registration.filter.hasAction(intent.getAction())) {
                    receivers.add(registration.receiver);
                }
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (BroadcastReceiver receiver : receivers) {
            // Each receiver gets a separate post, so send returns before any onReceive runs, even
            // when called on the main thread.
            handler.post(() -> receiver.onReceive(context, intent));
        }
    }

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
