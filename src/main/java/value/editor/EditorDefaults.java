/*
 * Holds the placeholder text editors show while no value is set.
 */
package value.editor;

public abstract class EditorDefaults {

	public static String emptyText = "--";
}
