/*
 * Singleton Clock that reports the current wall-clock time in milliseconds since the epoch.
 */
package app.util2;

public class SystemClock2 implements Clock {
   private static SystemClock2 INSTANCE = new SystemClock2();

   private SystemClock2() {
   }

   public static Clock getInstance() {
      return INSTANCE;
   }

   public long now() {
      return System.currentTimeMillis();
   }
}
