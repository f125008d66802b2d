/*
 * Exposes one integer resource identifier as a compile-time constant.
 */
package res.ids;

public final class ResourceIds {
    public static final int resourceId = 2131230861;
}
