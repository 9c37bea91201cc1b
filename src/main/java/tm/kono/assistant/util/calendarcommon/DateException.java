/*
 * Checked exception that carries only a message string, with no cause.
 */
package tm.kono.assistant.util.calendarcommon;

public class DateException extends Exception {
  public DateException(String message) {
    super(message);
  }
}
