/*
 * Runs the whole app as a JUnit test, driven by system properties. It can add a user, start
 * SshService, show MainActivity, perform the clicks in app.clicks and then keep running for
 * app.seconds. windows collects the activity's window and any showing dialogs. find looks up a
 * click target by its resource id name in those windows. print and printTexts dump every visible
 * text as a plain-text record of each screen.
 */
package net.garnovan.android.sshserver;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.AccessPath;
import net.garnovan.android.sshserver.service.SshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this machine (not one of the tests): Robolectric hosts the app, which shows
 * MainActivity; the views named in app.clicks are clicked in order ("back" presses Back), the
 * screen printed after each; then the app and its server run for app.seconds (120).
 * app.user=name:password[:folder] first adds that user, as the users page does, with the folder
 * as its access path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // A name:password[:folder] value is split with a limit of 3, so a folder may contain
        // colons. Without a folder, the app's external files directory is used.
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            String[] parts = user.split(":", 3);
            String folder = parts.length > 2 ? parts[2] : AppHost.app().getExternalFilesDir(null).getPath();
            // The folder is created if missing, so the access path points at a real directory.
            new File(folder).mkdirs();
            AppHost.addUser(parts[0], parts[1], new AccessPath(folder, null, "Pref.UserAccessUri_start", true));
        }
        // The user is added before the service starts, so the service starts with it already
        // stored.
        SshService service = AppHost.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Hands over the service starts the activity made during setup.
        AppHost.deliverStartedIntents(service);
        print("start", activity);
        for (String name : System.getProperty("app.clicks", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            if ("back".equals(name.trim())) {
                // Back goes to the most recently shown dialog if it is still showing, otherwise to
                // the activity's back dispatcher.
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                if (!dialogs.isEmpty() && dialogs.get(dialogs.size() - 1).isShowing()) {
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                }
            } else {
                View view = find(activity, name.trim());
                // An unknown or absent view is reported and skipped, so the remaining clicks still
                // run.
                if (view == null) {
                    System.out.println("== no view " + name);
                    continue;
                }
                view.performClick();
            }
            // After each click, posted work runs and any service starts are handed over before the
            // screen is printed.
            AppHost.idle();
            AppHost.deliverStartedIntents(service);
            print("after click on " + name, activity);
        }
        // app.seconds is turned into milliseconds, e.g. the default 120 gives an end 120000 ms
        // from now. A value that is not a number throws.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("app.seconds", "120"));
        System.out.println("== running until " + new java.util.Date(end));
        // The loop hands over started intents, which also idles the main looper, about every 100
        // ms until the end time.
        while (System.currentTimeMillis() < end) {
            AppHost.deliverStartedIntents(service);
            Thread.sleep(100);
        }
        print("end", activity);
        // The activity is taken through pause, stop and destroy before the service is destroyed.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /**
     * The activity's decor view comes first and showing dialogs follow in shown order, so the last
     * entry is the most recent dialog.
     */
    private static List<View> windows(MainActivity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /**
     * getIdentifier returns 0 for an unknown name. The loop then never runs and null is returned.
     */
    private static View find(MainActivity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<View> windows = windows(activity);
        // Windows are searched from the last, so a view in the top dialog wins over one with the
        // same id underneath.
        for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("== screen, " + title);
        for (View window : windows(activity)) {
            printTexts(window);
        }
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty TextViews are printed, which includes buttons. The id's entry name is
        // added in brackets when the view has one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : " [" + view.getResources().getResourceEntryName(view.getId()) + "]";
            System.out.println("  " + ((TextView) view).getText() + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
