/*
 * Holds the message text shared by validators; it starts null unless passed in, and subclasses
 * read and replace it.
 */
package app.validation;

public abstract class FieldValidator implements Validator {
    protected String text;

    public FieldValidator() {
        this(null);
    }

    public FieldValidator(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
