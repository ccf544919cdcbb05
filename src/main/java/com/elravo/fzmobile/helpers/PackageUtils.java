/*
 * Answers whether a package is installed by asking the package manager for its info.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names count as not installed, with no lookup.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Performs the same check as isPackageInstalled.
        return isPackageInstalled(context, packageName);
    }
}
