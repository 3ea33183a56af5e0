/*
 * Holds two fixed resource ID values as compile-time int constants.
 */
package ui.ids;

public final class ResIds
{
	public static final int firstId = 2131361794;
	public static final int secondId = 2131361813;
}
