// Local stand-in for an outside QR-code library that no package registry serves,
// written for this app's callers (QRScanActivity); image decoding is done by zxing core.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import f.a.a.a.f_2;

public class ZXingView extends FrameLayout {
    private f_2.f_3 delegate;

    public ZXingView(Context context) { super(context); }

    public ZXingView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDelegate(f_2.f_3 delegate) { this.delegate = delegate; }

    /** Decodes the QR code in the image file off the main thread; the text or null goes to n(). */
    public void decodeQRCode(String path) {
        new Thread(() -> {
            String text = decodeFile(path);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.n(text);
            });
        }).start();
    }

    // The camera and flashlight are a device: these are plain stand-ins that let the screen run.
    public void w() {} // start camera
    public void A() {} // start spotting
    public void B() {} // stop camera and spotting
    public void l() { delegate = null; } // destroy
    public void p() {} // flashlight on
    public void c() {} // flashlight off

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
