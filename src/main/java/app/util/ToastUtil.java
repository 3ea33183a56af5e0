package app.util;

import android.widget.Toast;

import com.lanlalix.wimycountryfi.base.BaseApplication;

import kotlin.jvm.internal.Intrinsics;

public final class ToastUtil {

    public static final void showToast(String str) {
        Intrinsics.checkNotNullParameter(str, "$this$toast");
        Toast toast = Toast.makeText(BaseApplication.Companion.getInstance(), str, Toast.LENGTH_LONG);
        // 17 is Gravity.CENTER, so the toast appears centered with no offset.
        toast.setGravity(17, 0, 0);
        toast.show();
    }
}
