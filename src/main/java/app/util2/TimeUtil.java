/*
 * Converts milliseconds to whole seconds, truncating toward zero; for example, 1999 gives 1.
 */
package app.util2;

public final class TimeUtil {
   public static int toSeconds(int millis) {
      return millis / 1000;
   }
}
