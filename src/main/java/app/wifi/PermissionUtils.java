package app.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import kotlin.x;

/**
 * 描述:检测android6.0以上运行时权限
 */
public final class PermissionUtils {
    /**
     * Single shared instance; the constructor is private.
     */
    public final static PermissionUtils instance = new PermissionUtils();

    private PermissionUtils() {
    }

    /**
     * 打开APP详情设置
     */
    public final void openAppSettings(Context mContext) {
        kotlin.e0.d.k.e(mContext, "mContext");
        // Opens this app's detail page in system settings; a missing handler is caught and only
        // logged.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), (String) null);
        kotlin.e0.d.k.d(uri, "Uri.fromParts(\"package\",…ontext.packageName, null)");
        intent.setData(uri);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 未授权时申请权限，已授权时执行回调
     */
    public final static void requestPermissions(Activity context, String[] permissions, int requestCode, kotlin.e0.c.a<x> onGranted) {
        kotlin.e0.d.k.e(context, "context");
        kotlin.e0.d.k.e(permissions, "permissions");
        // Below API 23 permissions are granted at install, so onGranted runs directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (d.g.d.a.a(context, permissions[0]) != 0) {
                androidx.core.app.a.h(context, permissions, requestCode);
                return;
            } else if (onGranted == null) {
                return;
            }
        } else if (onGranted == null) {
            return;
        }
        onGranted.d();
    }

    /**
     * Below API 23 always true; otherwise only the first permission decides, and an empty array
     * throws.
     */
    public final static boolean hasPermissions(Activity context, String[] permissions) {
        kotlin.e0.d.k.e(context, "context");
        kotlin.e0.d.k.e(permissions, "permissions");
        if (Build.VERSION.SDK_INT >= 23) {
            return d.g.d.a.a(context, permissions[0]) == 0;
        }
        return true;
    }

}
