/*
 * Shows a long toast centred on screen, using the application context so it can be called without
 * an Activity; a null message throws before any toast is made.
 */
package app.util;

import android.view.Gravity;
import android.widget.Toast;

import com.lanlalix.wimycountryfi.base.BaseApplication;

import kotlin.jvm.internal.Intrinsics;

public final class ToastUtil {

    public static final void showToast(String str) {
        Intrinsics.checkNotNullParameter(str, "$this$toast");
        Toast toast = Toast.makeText(BaseApplication.Companion.getInstance(), str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
