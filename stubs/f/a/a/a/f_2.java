// Local stand-in for an outside QR-code library that no package registry serves,
// written for this app's callers (QRScanActivity implements f_2.f_3).
package f.a.a.a;

public class f_2 {
    /** Callbacks from ZXingView to the screen that hosts it. */
    public interface f_3 {
        void i();               // the camera could not be opened or used
        void q(boolean isDark); // ambient brightness changed; true when dark
        void n(String result);  // decoded QR text, or null when nothing was decoded
    }
}
