/*
 * Checks that every permission in MediaExplorer.PERMISSIONS is requested in the app's own
 * manifest, logging each declared one. The array is copied into a mutable list and each declared
 * permission is struck from it; the check passes only when nothing is left.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public final class PermissionChecker {

    public static boolean checkPermissions(Context context) {
        // The result is true when every listed permission is declared in the manifest.
        boolean allDeclared = allPermissionsDeclared(context, MediaExplorer.PERMISSIONS);
        Logger.d("PermissionChecker", "allDeclared:" + allDeclared);
        return allDeclared;
    }

    /**
     * 権限一覧の全てがManifestで要求されているかを確認する
     *
     * @param context     コンテキスト
     * @param permissions 権限一覧
     * @return 全ての権限がManifestで要求されているかどうか
     */
    private static boolean allPermissionsDeclared(Context context, List<String> permissions) {
        // Null arguments, and a failed package lookup below, both count as not declared.
        if (context == null || permissions == null) {
            return false;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = info.requestedPermissions; //This array contains the requested permissions.
            if (requestedPermissions != null) {

                for (String p : requestedPermissions) {
                    Logger.d("PermissionChecker", "requestedPermissions:" + p);
                    // Mutates the given list; remove deletes only the first occurrence, so a
                    // duplicate entry needs its own match.
                    permissions.remove(p);
                }
            }

            return permissions.size() == 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 権限一覧の全てがManifestで要求されているかを確認する
     *
     * @param context     コンテキスト
     * @param permissions 権限一覧
     * @return 全ての権限がManifestで要求されているかどうか
     */
    private static boolean allPermissionsDeclared(Context context, String[] permissions) {
        // Arrays.asList returns a fixed-size list whose remove throws
        // UnsupportedOperationException, so it is copied into an ArrayList first.
        return allPermissionsDeclared(context, new ArrayList<String>(Arrays.asList(permissions)));
    }
}
