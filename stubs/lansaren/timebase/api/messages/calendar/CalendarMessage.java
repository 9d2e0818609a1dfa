// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.timebase.api.messages.calendar;

import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Names a calendar and its time zone.
 */
public class CalendarMessage extends InstrumentMessage {

    private CharSequence calendarCode;
    private CharSequence timeZone;

    public CharSequence getCalendarCode() {
        return calendarCode;
    }

    public void setCalendarCode(CharSequence calendarCode) {
        this.calendarCode = calendarCode;
    }

    /**
     * @return Time zone id, such as America/New_York
     */
    public CharSequence getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(CharSequence timeZone) {
        this.timeZone = timeZone;
    }
}
