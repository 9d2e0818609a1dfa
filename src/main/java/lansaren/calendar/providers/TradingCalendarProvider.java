package lansaren.calendar.providers;

import lansaren.calendar.TradingCalendar;

/**
 * Defines contract of any object that can create {@link TradingCalendar} from some data by its code.
 */
public interface TradingCalendarProvider {

    /**
     * Creates {@link TradingCalendar} instance by its code.
     *
     * @param calendarCode Calendar code
     *
     * @return TradingCalendar which content read from some stored data or return calculated data.
     */
    TradingCalendar getTradingCalendar(String calendarCode);

}
