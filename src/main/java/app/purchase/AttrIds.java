/*
 * Exposes one public static int array holding a single integer constant.
 */
package app.purchase;

public final class AttrIds {
    public static final int[] attrIds = new int[] { 2130969566 };
}
