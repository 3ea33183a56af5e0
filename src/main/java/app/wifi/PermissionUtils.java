/*
 * Wraps runtime permission checks and the app-details settings screen behind a singleton and
 * static helpers. From API 23 (M) on, permission state is read with ContextCompat; on older
 * releases every permission counts as granted. requestPermissions either shows the system request
 * dialog or runs the callback at once, never both. The grant result of that dialog goes to the
 * activity's own result handler, not back to this class.
 */
package app.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * 描述:检测android6.0以上运行时权限
 */
public final class PermissionUtils {
    public final static PermissionUtils instance = new PermissionUtils();

    private PermissionUtils() {
    }

    /**
     * 打开APP详情设置
     */
    public final void openAppSettings(Context mContext) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        // The package scheme URI built from the context's package name points the settings screen
        // at this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        // A failure to start the screen, for example when no activity handles the intent, is only
        // printed, so the caller gets no signal.
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 未授权时申请权限，已授权时执行回调
     */
    public final static void requestPermissions(Activity context, String[] permissions, int requestCode, Function0<Unit> onGranted) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions[0] is checked, so the later entries in the array do not decide the
            // branch, although the whole array is still passed to the request. An empty array
            // throws here on API 23 and later.
            if (ContextCompat.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, permissions, requestCode);
                return;
            } else if (onGranted == null) {
                return;
            }
        } else if (onGranted == null) {
            return;
        }
        // This is reached when the first permission is already granted, or on releases before M; a
        // null callback has already returned above.
        onGranted.invoke();
    }

    public final static boolean hasPermissions(Activity context, String[] permissions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // As in requestPermissions, only the first entry decides the result.
            return ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

}
