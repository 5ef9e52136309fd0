/*
 * Reads the running app's versionCode from PackageManager and rethrows the checked lookup failure
 * as an unchecked IllegalStateException, so callers need no try.
 */
package com.melrotia.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtils {

	/**
	 * The versionCode of the running application.
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always installed
			throw new IllegalStateException(e);
		}
	}
}
