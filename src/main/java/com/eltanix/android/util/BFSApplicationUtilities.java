/*
 * Checks whether a package is installed by asking the package manager for its info: a result means
 * installed, and NameNotFoundException means not.
 */
package com.eltanix.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class BFSApplicationUtilities
{
    /**
     * True when the package manager knows the package.
     */
    public static boolean isApplicationInstalled(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
