package tm.kono.assistant.custom;

import java.util.Calendar;

/**
 * Strategy for time and date label text; implementations decide the format.
 */
public interface DateTimeInterpreter {

    /**
     * Interpret the time into a string format.
     * @param hour the hour to interpret.
     * @return the time in the string format.
     */
    String interpretTime(int hour);

    /**
     * Interpret the date into a string format.
     * @param date the date as a Calendar object.
     * @return the date in the string format.
     */
    String interpretDate(Calendar date);
}
