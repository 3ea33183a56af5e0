/*
 * Gives typed access to the name text and state icon of the item_check_safe layout, whose root is
 * a ConstraintLayout; inflate creates the layout and bind looks both views up, throwing with the
 * resource name of the first missing ID.
 */
package app.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanlalix.wimycountryfi.R;

public final class ItemCheckSafeBinding {
  private final ConstraintLayout rootView;

  public final TextView nameText;

  public final ImageView stateIcon;

  private ItemCheckSafeBinding(ConstraintLayout rootView, TextView nameText,
      ImageView stateIcon) {
    this.rootView = rootView;
    this.nameText = nameText;
    this.stateIcon = stateIcon;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ItemCheckSafeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to parent only when asked, so a null parent is allowed unless
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_check_safe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemCheckSafeBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.item_check_safe_name_tv;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.item_check_safe_state_icon;
      ImageView stateIcon = rootView.findViewById(id);
      if (stateIcon == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root must be a ConstraintLayout or the cast
      // throws.
      return new ItemCheckSafeBinding((ConstraintLayout) rootView, nameText, stateIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
