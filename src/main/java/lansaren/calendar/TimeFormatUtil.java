/*
 * Turns LocalDate, OffsetDateTime and Instant values into text for the calendar's messages by
 * calling each type's own toString, which prints ISO-8601 form; a null argument throws
 * NullPointerException.
 */
package lansaren.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;

class TimeFormatUtil {

    public static final String DefaultTimestampFormatString = "yyyy MM dd HH:mm:ss";
    public static final String DefaultDateFormatString = "yyyy MM dd";

    public static String formatTime(OffsetDateTime time) {
        return time.toString();
    }

    public static String formatTime(LocalDate date) {
        return date.toString();
    }

    public static String formatTime(Instant time) {
        return time.toString();
    }
}
