/*
 * Checks `TradingCalendar` against a fixed set of days in UTC. It covers the rules enforced when
 * sessions, days and calendars are built, day lookups by date and by offset, and session lookups
 * by instant, including boundary modes and searches backward and forward. Every fixture time is a
 * UTC minute that `time` turns into epoch milliseconds. The shared static sessions and days let
 * each assertion compare the found day and session against the fixtures.
 */
package lansaren.calendar;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TradingCalendarTest {

    /**
     * With the zone set to UTC, a fixture's `LocalDate` is the same as the UTC date of its times.
     */
    private static final ZoneId UTC = TradingCalendar.UtcZoneId;

    // 2024-01-02: two sessions; 2024-01-03: one session from the evening before, starting where
    // the 2nd ends; 2024-01-04: day off; 2024-01-05: one session.
    private static final TradingSession MORNING = session("2024-01-02T09:00", "2024-01-02T12:00");
    private static final TradingSession AFTERNOON = session("2024-01-02T13:00", "2024-01-02T17:00");
    /**
     * OVERNIGHT belongs to WEDNESDAY even though it starts, and mostly runs, on 2 Jan UTC. So
     * lookups by instant cannot just take the UTC date of the instant.
     */
    private static final TradingSession OVERNIGHT = session("2024-01-02T17:00", "2024-01-03T12:00");
    private static final TradingSession FRIDAY_SESSION = session("2024-01-05T09:00", "2024-01-05T17:00");
    private static final TradingDay TUESDAY = new TradingDay(LocalDate.of(2024, 1, 2), List.of(MORNING, AFTERNOON));
    private static final TradingDay WEDNESDAY = new TradingDay(LocalDate.of(2024, 1, 3), OVERNIGHT);
    private static final TradingDay FRIDAY = new TradingDay(LocalDate.of(2024, 1, 5), FRIDAY_SESSION);

    /**
     * The days are given in date order; the constructor test shows that reversed order is
     * rejected.
     */
    private final TradingCalendar calendar = new TradingCalendar("TEST", UTC, List.of(TUESDAY, WEDNESDAY, FRIDAY));

    /**
     * "2024-01-02T09:00" becomes "2024-01-02T09:00:00Z" and is parsed as UTC.
     */
    private static long time(String utcMinute) {
        return Instant.parse(utcMinute + ":00Z").toEpochMilli();
    }

    private static TradingSession session(String start, String end) {
        return new TradingSession(time(start), time(end));
    }

    /**
     * The expected session may be null; the ANYWHERE case uses this for an instant in a gap.
     */
    private static void assertFound(TradingDay day, TradingSession session, TradingDayAndSession found) {
        assertEquals(day, found.getTradingDay());
        assertEquals(session, found.getTradingSession());
    }

    @Test
    void buildingRejectsInvalidSessionsDaysAndCalendars() {
        LocalDate date = LocalDate.of(2024, 1, 2);
        // A session whose end comes before its start throws when it is built.
        assertThrows(IllegalArgumentException.class, () -> session("2024-01-02T12:00", "2024-01-02T09:00"));
        assertThrows(IllegalArgumentException.class, () -> new TradingDay(date, List.of()));
        // Two sessions of one day that overlap by 30 minutes (the first ends 12:30, the second
        // starts 12:00) are rejected.
        assertThrows(IllegalArgumentException.class, () -> new TradingDay(date,
                List.of(session("2024-01-02T09:00", "2024-01-02T12:30"), session("2024-01-02T12:00", "2024-01-02T16:00"))));

        TradingDay overlapping = new TradingDay(LocalDate.of(2024, 1, 3), session("2024-01-02T16:00", "2024-01-03T12:00"));
        assertThrows(IllegalArgumentException.class, () -> new TradingCalendar("TEST", UTC, List.of(WEDNESDAY, TUESDAY)));
        assertThrows(IllegalArgumentException.class, () -> new TradingCalendar("TEST", UTC, List.of(TUESDAY, overlapping)));
        // An empty list throws `IllegalStateException`, unlike the `IllegalArgumentException` of
        // the other cases.
        assertThrows(IllegalStateException.class, () -> new TradingCalendar("TEST", UTC, List.of()));
    }

    @Test
    void tradingDayLookups() {
        assertTrue(calendar.isTradingDay(LocalDate.of(2024, 1, 3)));
        assertEquals(WEDNESDAY, calendar.getTradingDay(LocalDate.of(2024, 1, 3)));

        // The 4th is a gap inside the calendar's range and the 8th lies past its end; both give
        // false and null rather than an exception.
        assertFalse(calendar.isTradingDay(LocalDate.of(2024, 1, 4)));
        assertNull(calendar.getTradingDay(LocalDate.of(2024, 1, 4)));

        assertFalse(calendar.isTradingDay(LocalDate.of(2024, 1, 8)));
        assertNull(calendar.getTradingDay(LocalDate.of(2024, 1, 8)));
    }

    @Test
    void tradingDayWithOffsetSkipsDaysOff() {
        // The offset counts trading days, so +1 from Wednesday the 3rd skips the 4th and lands on
        // Friday.
        assertEquals(FRIDAY, calendar.getTradingDayWithOffset(LocalDate.of(2024, 1, 3), 1));
        assertEquals(WEDNESDAY, calendar.getTradingDayWithOffset(LocalDate.of(2024, 1, 5), -1));
        // Stepping past the last day throws instead of returning null.
        assertThrows(IndexOutOfBoundsException.class, () -> calendar.getTradingDayWithOffset(LocalDate.of(2024, 1, 5), 1));
        // From a day off, +1 and -1 land on the next and previous trading days.
        assertEquals(FRIDAY, calendar.getTradingDayWithOffset(LocalDate.of(2024, 1, 4), 1));
        assertEquals(WEDNESDAY, calendar.getTradingDayWithOffset(LocalDate.of(2024, 1, 4), -1));
    }

    @Test
    void tradingSessionAtTime() {
        assertFound(TUESDAY, MORNING, calendar.getTradingSession(time("2024-01-02T10:00")));
        assertTrue(calendar.isTradingSession(time("2024-01-02T10:00")));

        // 12:30 lies in the gap between MORNING and AFTERNOON.
        assertNull(calendar.getTradingSession(time("2024-01-02T12:30")));
        assertFalse(calendar.isTradingSession(time("2024-01-02T12:30")));

        // 20:00 on 2 Jan UTC lies inside OVERNIGHT, so the result is Wednesday although the UTC
        // date is the 2nd.
        assertFound(WEDNESDAY, OVERNIGHT, calendar.getTradingSession(time("2024-01-02T20:00")));
        // Tuesday ends where Wednesday begins: the instant goes to Wednesday.
        assertFound(WEDNESDAY, OVERNIGHT, calendar.getTradingSession(time("2024-01-02T17:00")));
    }

    @Test
    void tradingSessionAtTimeByBoundaryMode() {
        // At 17:00, where two sessions meet, SESSION_START picks the session that starts there and
        // SESSION_END picks the one that ends there.
        assertFound(TUESDAY, MORNING, calendar.getTradingSession(time("2024-01-02T09:00"), TimeIs.SESSION_START));
        assertFound(WEDNESDAY, OVERNIGHT, calendar.getTradingSession(time("2024-01-02T17:00"), TimeIs.SESSION_START));
        assertFound(TUESDAY, AFTERNOON, calendar.getTradingSession(time("2024-01-02T17:00"), TimeIs.SESSION_END));
        // In a gap, ANYWHERE still returns the day but no session.
        assertFound(TUESDAY, null, calendar.getTradingSession(time("2024-01-02T12:30"), TimeIs.ANYWHERE));
    }

    @Test
    void currentOrPreviousTradingSession() {
        // An instant in a gap falls back to MORNING, the session that ended before it.
        assertFound(TUESDAY, MORNING, calendar.getCurrentOrPreviousTradingSession(time("2024-01-02T12:30")));
        // On the day off, the previous session is Wednesday's OVERNIGHT.
        assertFound(WEDNESDAY, OVERNIGHT, calendar.getCurrentOrPreviousTradingSession(time("2024-01-04T10:00")));
        // At 13:00, exactly where AFTERNOON starts, the flag decides the result: true gives
        // AFTERNOON and false gives MORNING.
        assertFound(TUESDAY, AFTERNOON, calendar.getCurrentOrPreviousTradingSession(time("2024-01-02T13:00"), true));
        assertFound(TUESDAY, MORNING, calendar.getCurrentOrPreviousTradingSession(time("2024-01-02T13:00"), false));
        // An instant before the first session has no previous session and throws.
        assertThrows(IllegalArgumentException.class, () -> calendar.getCurrentOrPreviousTradingSession(time("2024-01-02T08:00")));
    }

    @Test
    void currentOrNextTradingSession() {
        assertFound(TUESDAY, AFTERNOON, calendar.getCurrentOrNextTradingSession(time("2024-01-02T12:30")));
        assertFound(FRIDAY, FRIDAY_SESSION, calendar.getCurrentOrNextTradingSession(time("2024-01-04T10:00")));
        // At 12:00, exactly where MORNING ends, true keeps MORNING and false moves on to
        // AFTERNOON.
        assertFound(TUESDAY, MORNING, calendar.getCurrentOrNextTradingSession(time("2024-01-02T12:00"), true));
        assertFound(TUESDAY, AFTERNOON, calendar.getCurrentOrNextTradingSession(time("2024-01-02T12:00"), false));
        // An instant after the last session has no next session and throws.
        assertThrows(IllegalArgumentException.class, () -> calendar.getCurrentOrNextTradingSession(time("2024-01-05T18:00")));
    }
}
