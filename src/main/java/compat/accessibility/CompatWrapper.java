/*
 * Holds one object and returns it unchanged from getValue; the static IMPL is created once at
 * class load from a strategy interface that declares no methods.
 */
package compat.accessibility;

public class CompatWrapper {
    private static final Impl IMPL;
    private final Object value;

    static {
        IMPL = new DefaultImpl();
    }

    public CompatWrapper(Object position) {
        this.value = position;
    }

    public Object getValue() {
        return this.value;
    }

    static interface Impl {
    }

    static class BaseImpl implements Impl {
    }

    private static class DefaultImpl extends BaseImpl {
        DefaultImpl() {
        }
    }
}
