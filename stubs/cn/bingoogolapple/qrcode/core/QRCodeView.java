// Local stand-in for an outside QR-code library that no package registry serves,
// written for this app's callers (QRScanActivity implements QRCodeView.Delegate).
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    public QRCodeView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Callbacks from ZXingView to the screen that hosts it. */
    public interface Delegate {
        void onScanQRCodeOpenCameraError();                  // the camera could not be opened or used
        void onCameraAmbientBrightnessChanged(boolean isDark); // true when dark
        void onScanQRCodeSuccess(String result);              // decoded QR text, or null when nothing was decoded
    }
}
