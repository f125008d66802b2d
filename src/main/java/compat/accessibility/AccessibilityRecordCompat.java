/*
 * Wraps an untyped accessibility record and forwards each setter through a static strategy object,
 * IMPL, which receives the wrapped record on every call. The strategies form a chain: BaseImpl
 * ignores every call, Api14Impl forwards scroll, index, count and scrollable values to
 * AccessibilityRecordApi14, and Api19Impl adds the max-scroll values through
 * AccessibilityRecordMaxScroll. IMPL is fixed to Api21Impl, which inherits all of these, so every
 * setter reaches a helper. Equality and hashing follow the wrapped record.
 */
package compat.accessibility;

public class AccessibilityRecordCompat {
    /**
     * Created once at class load and shared by every instance, so replacing it changes which
     * setters take effect for all wrappers.
     */
    private static final Impl IMPL = new Api21Impl();
    /**
     * Passed as the first argument to every IMPL call; it may be null, a case that equals and
     * hashCode both handle.
     */
    private final Object value;

    @Deprecated
    public AccessibilityRecordCompat(Object record) {
        this.value = record;
    }

    public void setFromIndex(int fromIndex) {
        IMPL.setFromIndex(this.value, fromIndex);
    }

    public void setItemCount(int itemCount) {
        IMPL.setItemCount(this.value, itemCount);
    }

    public void setMaxScrollY(int maxScrollY) {
        IMPL.setMaxScrollY(this.value, maxScrollY);
    }

    public void setMaxScrollX(int maxScrollX) {
        IMPL.setMaxScrollX(this.value, maxScrollX);
    }

    public void setScrollX(int scrollX) {
        IMPL.setScrollX(this.value, scrollX);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain wrapper, even
        // around the same record.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        AccessibilityRecordCompat other = (AccessibilityRecordCompat) obj;
        // Two wrappers around null are equal; otherwise the wrapped object's own equals decides.
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!this.value.equals(other.value)) {
            return false;
        }
        return true;
    }

    public void setScrollY(int scrollY) {
        IMPL.setScrollY(this.value, scrollY);
    }

    public void setScrollable(boolean scrollable) {
        IMPL.setScrollable(this.value, scrollable);
    }

    public void setToIndex(int toIndex) {
        IMPL.setToIndex(this.value, toIndex);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null record hashes to 0, otherwise the wrapped record's hash is used.
        return this.value == null ? 0 : this.value.hashCode();
    }

    /**
     * Every method takes the record as Object, so a strategy holds no per-wrapper state and one
     * instance can serve all wrappers.
     */
    static interface Impl {
        void setItemCount(Object record, int itemCount);

        void setMaxScrollX(Object record, int maxScrollX);

        void setScrollX(Object record, int scrollX);

        void setFromIndex(Object record, int fromIndex);

        void setToIndex(Object record, int toIndex);

        void setScrollable(Object record, boolean scrollable);

        void setScrollY(Object record, int scrollY);

        void setMaxScrollY(Object record, int maxScrollY);
    }

    // Does nothing; subclasses forward to the platform record.
    static class BaseImpl implements Impl {

        @Override
        public void setItemCount(Object record, int itemCount) {
        }

        @Override
        public void setMaxScrollX(Object record, int maxScrollX) {
        }

        @Override
        public void setScrollX(Object record, int scrollX) {
        }

        @Override
        public void setFromIndex(Object record, int fromIndex) {
        }

        @Override
        public void setToIndex(Object record, int toIndex) {
        }

        @Override
        public void setScrollable(Object record, boolean scrollable) {
        }

        @Override
        public void setScrollY(Object record, int scrollY) {
        }

        @Override
        public void setMaxScrollY(Object record, int maxScrollY) {
        }
    }

    /**
     * Leaves setMaxScrollX and setMaxScrollY as BaseImpl no-ops; Api19Impl supplies them.
     */
    static class Api14Impl extends BaseImpl {

        @Override
        public void setItemCount(Object record, int itemCount) {
            AccessibilityRecordApi14.setItemCount(record, itemCount);
        }

        @Override
        public void setScrollX(Object record, int scrollX) {
            AccessibilityRecordApi14.setScrollX(record, scrollX);
        }

        @Override
        public void setFromIndex(Object record, int fromIndex) {
            AccessibilityRecordApi14.setFromIndex(record, fromIndex);
        }

        @Override
        public void setToIndex(Object record, int toIndex) {
            AccessibilityRecordApi14.setToIndex(record, toIndex);
        }

        @Override
        public void setScrollable(Object record, boolean scrollable) {
            AccessibilityRecordApi14.setScrollable(record, scrollable);
        }

        @Override
        public void setScrollY(Object record, int scrollY) {
            AccessibilityRecordApi14.setScrollY(record, scrollY);
        }
    }

    static class Api19Impl extends Api14Impl {

        @Override
        public void setMaxScrollX(Object record, int maxScrollX) {
            AccessibilityRecordMaxScroll.setMaxScrollX(record, maxScrollX);
        }

        @Override
        public void setMaxScrollY(Object record, int maxScrollY) {
            AccessibilityRecordMaxScroll.setMaxScrollY(record, maxScrollY);
        }
    }

    /**
     * Adds no overrides, so it behaves exactly like Api19Impl.
     */
    static class Api21Impl extends Api19Impl {
    }
}
