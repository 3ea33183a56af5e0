package app.res;

/**
 * Holds four int resource values in their declared order.
 */
public final class AttrIds
{

	public static final int[] ids = {2130969208, 2130969209, 2130969210, 2130969211};
}
