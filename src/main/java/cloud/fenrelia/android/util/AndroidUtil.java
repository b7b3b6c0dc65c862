/*
 * Reads the app's own version name from the package manager, and returns an empty string when the
 * package cannot be found.
 */
package cloud.fenrelia.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtil {

    /**
     * 读取应用版本名称，读取失败时返回空字符串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
