/*
 * Static helpers for a timestamp string used in file names, an intent that lets the user pick a
 * document tree, and reading the stored night mode setting.
 */
package app.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;

import app.theme.ThemeManager.NightMode;

import app.util.FileUtils;
import app.util.PersistentUriStore;
import app.util.AndroidVersion;

public final class AppUtils {
	/**
	 * Local time as eight date digits, an underscore and six time digits. A new formatter is
	 * created on each call, so no SimpleDateFormat instance is shared.
	 */
	public static String timestampForFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * Returns null below Lollipop, when no activity can handle the intent, or when FileUtils
	 * reports an unsupported document provider on Android S or newer.
	 */
	public static Intent createOpenDocumentTreeIntent(Context context) {
		if (AndroidVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			Intent chooseFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
			chooseFileIntent.addFlags(flags);
			chooseFileIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			chooseFileIntent.putExtra("android.content.extra.FANCY", true);
			// Check to see if any handler exists for this implicit intent:
			ComponentName componentName = chooseFileIntent.resolveActivity(context.getPackageManager());
			if (componentName != null) {
				if (!FileUtils.isUnsupportedDocumentProvider(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
					return chooseFileIntent;
			}
		}
		return null;
	}

	public static NightMode getNightMode(Context context) {
		NightMode defaultValue = NightMode.FOLLOW_SYSTEM;
		int id = PersistentUriStore.getInt(context, "Pref.NightMode", defaultValue.ordinal());
		// A stored value outside the enum's ordinals, such as -1, falls back to FOLLOW_SYSTEM.
		if (id >= NightMode.values().length || id < 0) {
			id = defaultValue.ordinal();
		}

		for (NightMode val : NightMode.values()) {
			if (id == val.ordinal()) {
				return val;
			}
		}
		return NightMode.FOLLOW_SYSTEM;
	}

}
