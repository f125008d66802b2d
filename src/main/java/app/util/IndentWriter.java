/*
 * Builds nested, tab-indented text blocks in a StringBuilder. Every method returns this so calls
 * can be chained. Each openBlock or openNamedBlock adds one tab, and each closeBlock must match
 * one of them. toString returns the text written so far.
 */
package app.util;

import android.text.TextUtils;

public class IndentWriter {
    private final StringBuilder buffer = new StringBuilder();
    private String indent = "";

    public IndentWriter writeField(String fieldName, Object value) {
        // Writes "name: value" on its own line at the current indentation.
        this.buffer.append(this.indent).append(fieldName).append(": ").append(value).append("\n");
        return this;
    }

    public IndentWriter appendIndented(Object value) {
        // Unlike writeField, adds no newline; the caller supplies it.
        this.buffer.append(this.indent);
        this.buffer.append(value);
        return this;
    }

    public IndentWriter closeBlock() {
        // Needs a matching open block: with no indentation, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        this.indent = this.indent.substring(0, this.indent.length() - 1);
        this.buffer.append(this.indent).append("}\n");
        return this;
    }

    public IndentWriter openBlock() {
        return openNamedBlock("");
    }

    public IndentWriter openNamedBlock(String blockName) {
        if (!TextUtils.isEmpty(blockName)) {
            this.buffer.append(this.indent).append(blockName);
        }
        // Example: openNamedBlock("Hole") at top level writes "Hole\n{\n", and later lines get one
        // tab of indentation.
        this.buffer.append("\n").append(this.indent).append("{\n");
        indent = indent + "\t";
        return this;
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
