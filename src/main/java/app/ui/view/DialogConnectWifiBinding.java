/*
 * Gives typed access to the five views of the Wi-Fi connection dialog layout, whose root is a
 * FrameLayout. inflate builds the layout and then calls bind, which looks up each view by ID and
 * throws with the resource name of the first one not found, so callers can use the public fields
 * without null checks.
 */
package app.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlalix.wimycountryfi.R;

public final class DialogConnectWifiBinding {
  private final FrameLayout rootView;

  public final TextView connectTv;

  public final EditText passwordEdit;

  public final ImageView showPasswordIcon;

  public final TextView ssidText;

  public final TextView disconnectTv;

  private DialogConnectWifiBinding(FrameLayout rootView, TextView connectTv,
      EditText passwordEdit, ImageView showPasswordIcon,
      TextView ssidText, TextView disconnectTv) {
    this.rootView = rootView;
    this.connectTv = connectTv;
    this.passwordEdit = passwordEdit;
    this.showPasswordIcon = showPasswordIcon;
    this.ssidText = ssidText;
    this.disconnectTv = disconnectTv;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogConnectWifiBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so layout parameters come from parent; when attachToParent is
    // true the view is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_connect_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogConnectWifiBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Leaving this block by break means a lookup returned null; reaching the return inside means
    // all five views were found.
    missingId: {
      id = R.id.dialog_connect_wifi_connect_tv;
      TextView connectTv = rootView.findViewById(id);
      if (connectTv == null) {
        break missingId;
      }

      id = R.id.dialog_connect_wifi_password;
      EditText passwordEdit = rootView.findViewById(id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.dialog_connect_wifi_show_password;
      ImageView showPasswordIcon = rootView.findViewById(id);
      if (showPasswordIcon == null) {
        break missingId;
      }

      id = R.id.dialog_connect_wifi_ssid;
      TextView ssidText = rootView.findViewById(id);
      if (ssidText == null) {
        break missingId;
      }

      id = R.id.dialog_disconnect_wifi_connect_tv;
      TextView disconnectTv = rootView.findViewById(id);
      if (disconnectTv == null) {
        break missingId;
      }

      // Casts the given root, so a root that is not a FrameLayout throws ClassCastException.
      return new DialogConnectWifiBinding((FrameLayout) rootView, connectTv, passwordEdit,
          showPasswordIcon, ssidText, disconnectTv);
    }
    // id still holds the ID that failed, e.g. dialog_connect_wifi_ssid when only that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
