/*
 * Looks up a package through the application's package manager, treating a missing package as not
 * installed with version code 0.
 */
package com.jalnoren.base.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkUtil {

    public static boolean isAppInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    public static int getApkVersionCode(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(String packageName) {
        try {
            // App.get() is only set once App.onCreate has run; before that this call has no
            // instance to work with.
            return App.get().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
