/*
 * Passes logMessage and reset calls unchanged to LogBackend's static methods.
 */
package compat;

public final class LogFacade {
  public static void logMessage(final String message) {
    LogBackend.logMessage(message);
  }

  public static void reset() {
    LogBackend.reset();
  }
}
