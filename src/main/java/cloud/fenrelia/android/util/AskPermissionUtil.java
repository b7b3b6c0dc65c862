/*
 * Maps Android permission names to indexes into PERMISSION_REMARK, and declares the callback that
 * receives permission request results.
 */
package cloud.fenrelia.android.util;

import android.Manifest;

/**
 * 权限说明：请求码和权限名都对应PERMISSION_REMARK中的说明文字
 */
public class AskPermissionUtil {

    public static final String[] PERMISSION_REMARK = {
            "必要权限", "电话", "相机", "存储", "定位", "通讯录", "录音", "蓝牙"
    };

    /**
     * Rows line up with PERMISSION_REMARK by index. Row 0 is empty, so 0 also serves as the answer
     * for an unknown permission.
     */
    private static final String[][] PERMISSIONS = {
            {},
            {Manifest.permission.CALL_PHONE},
            {Manifest.permission.CAMERA},
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.READ_CONTACTS},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
    };

    /**
     * 权限名对应的说明序号，未列出的权限为0
     */
    public int getPermissionRemark(String permission) {
        // For example, WRITE_EXTERNAL_STORAGE is found in row 3 and returns 3, while an unlisted
        // name falls through to 0.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            for (String p : PERMISSIONS[i]) {
                if (p.equals(permission)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 权限申请结果回调
     */
    public interface PermissionCheck {
        void setComplete(boolean complete, int requestCode);
    }
}
