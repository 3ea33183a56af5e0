// Local stand-in for an outside QR-code library that no package registry serves,
// written for this app's callers (QRScanActivity); image decoding is done by zxing core.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {
    private Delegate delegate;

    public ZXingView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDelegate(Delegate delegate) { this.delegate = delegate; }

    /** Decodes the QR code in the image file off the main thread; the text or null goes to onScanQRCodeSuccess(). */
    public void decodeQRCode(String path) {
        new Thread(() -> {
            String text = decodeFile(path);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.onScanQRCodeSuccess(text);
            });
        }).start();
    }

    // The camera and flashlight are a device: these are plain stand-ins that let the screen run.
    public void startCamera() {}
    public void startSpotAndShowRect() {}
    public void stopCamera() {}
    public void onDestroy() { delegate = null; }
    public void openFlashlight() {}
    public void closeFlashlight() {}

    private static String decodeFile(String path) {
        if (path == null || !new File(path).isFile()) return null;
        int[] size = new int[2];
        int[] argb = readWithBitmapFactory(path, size);
        if (argb == null) return null;
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size[0], size[1], argb)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (Exception first) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new QRCodeReader().decode(image, hints).getText();
            } catch (Exception second) { return null; }
        }
    }

    private static int[] readWithBitmapFactory(String path, int[] size) {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) return null;
            size[0] = bmp.getWidth(); size[1] = bmp.getHeight();
            int[] argb = new int[size[0] * size[1]];
            bmp.getPixels(argb, 0, size[0], 0, 0, size[0], size[1]);
            return argb;
        } catch (Throwable t) { return null; }
    }
}
