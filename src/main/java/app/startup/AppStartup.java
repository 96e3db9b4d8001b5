/*
 * Static entry point that forwards to one shared StartupController and always passes the
 * application context.
 */
package app.startup;

import android.content.Context;

public final class AppStartup {

	private static StartupController instance = new StartupController();

	public static void init(Context context) {
		instance.init(context.getApplicationContext());
	}

	public static boolean isInitialized() {
		return instance.isInitialized();
	}
}
