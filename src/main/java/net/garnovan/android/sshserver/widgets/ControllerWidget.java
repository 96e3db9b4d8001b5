/*
 * Builds the widget views from the bound service's state: a status text with the port or a
 * not-running text, and a button whose PendingIntent sends the opposite event to SshService.
 * Subclasses can override getLayout to use another layout with the same view ids.
 */
package net.garnovan.android.sshserver.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.util.AndroidVersion;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;

/**
 * The home-screen widget: the server's state and a button that starts or stops it. SshService
 * refreshes it on every start and stop.
 */
public class ControllerWidget extends AppWidgetProvider {

    protected int getLayout() {
        return R.layout.widget_controller;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        SshService service = ((MainApplication) context.getApplicationContext()).getSshService();
        // No bound service counts as stopped.
        boolean running = service != null && service.isServerRunning();
        Intent intent = new Intent(context, SshService.class).putExtra(running ? "Event.ServerStop" : "Event.ServerStart", "");
        // With request code 0 and FLAG_UPDATE_CURRENT, all widgets share one PendingIntent whose
        // extras are replaced on each update; FLAG_IMMUTABLE stops senders from changing it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26, a start needs a foreground-service PendingIntent; a stop, or any older
        // version, uses a plain service one.
        PendingIntent toggle = AndroidVersion.isAtLeast(26) && !running
                ? PendingIntent.getForegroundService(context, 0, intent, flags)
                : PendingIntent.getService(context, 0, intent, flags);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
            views.setTextViewText(R.id.widget_status, context.getString(running
                    ? R.string.service_running_on_port : R.string.service_not_running, running ? service.getActivePort() : 0));
            views.setTextViewText(R.id.widget_button, context.getString(running ? R.string.stop_server : R.string.start_server));
            views.setOnClickPendingIntent(R.id.widget_button, toggle);
            manager.updateAppWidget(id, views);
        }
    }
}
