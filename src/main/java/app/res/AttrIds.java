/*
 * Lists four theme attribute IDs in a fixed index order.
 */
package app.res;

import com.lanlalix.wimycountryfi.R;

public final class AttrIds
{

	public static final int[] ids = {R.attr.bar_background, R.attr.bar_text_color, R.attr.bar_icon, R.attr.bar_title};
}
