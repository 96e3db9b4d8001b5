/*
 * Runs the core library's one-time setup. init rejects a null context, returns at once if setup
 * already ran, and otherwise marks itself done. It then initializes the context holder, the
 * activity monitor, the device info and the screen monitor, in that order, with the same context.
 */
package app.startup;

import android.content.Context;

import app.common.DeviceInfo;
import app.common.Preconditions;
import app.core.ActivityMonitor;
import app.core.ContextHolder;
import app.core.ScreenMonitor;

public class StartupController {

	private boolean initialized;

	/**
	 * Check context before init().
	 *
	 * @param context application context
	 */
	private void checkContext(Context context) {
		Preconditions.checkNotNull(context, "Application Context cannot be null");
	}

	/**
	 * Initialize the core library.
	 *
	 * @param context application context
	 */
	void init(Context context) {
		checkContext(context);
		if (isInitialized()) {
			return;
		}
		// The flag is set before the four dependency calls, so any later init call returns early.
		setInitialized(true);
		// Initiating dependencies
		ContextHolder.getInstance().init(context);
		ActivityMonitor.getInstance().init(context);
		DeviceInfo.init(context);
		ScreenMonitor.getInstance().init(context);
	}

	void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	boolean isInitialized() {
		return initialized;
	}
}
