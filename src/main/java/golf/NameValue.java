/*
 * Pairs a name string with a value string, both fixed at construction.
 */
package golf;

public class NameValue {
    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
