/*
 * Mutable holder for a count, code, value and label, with no behaviour.
 */
package app.model;

public final class RawRecord {
    public int count;

    public int code;

    public String value;

    public String label;
}
