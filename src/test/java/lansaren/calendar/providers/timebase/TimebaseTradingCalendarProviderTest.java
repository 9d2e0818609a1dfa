/*
 * Tests `TimebaseTradingCalendarProvider` against an in-memory tick database. Each test writes a
 * zone message under symbol CALENDAR and session messages under a calendar code, builds the
 * provider over the stream, and checks either the calendar it returns or the exception it throws.
 * Days are counted from the epoch, so day 1 is 1970-01-02, and the hours are UTC offsets from that
 * midnight.
 */
package lansaren.calendar.providers.timebase;

import lansaren.calendar.TradingCalendar;
import lansaren.calendar.TradingSession;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.timebase.api.messages.calendar.CalendarDateMessage;
import lansaren.timebase.api.messages.calendar.CalendarMessage;
import lansaren.timebase.api.messages.calendar.TradingSessionInfo;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimebaseTradingCalendarProviderTest {

    /**
     * These are the numbers of milliseconds in a day and in an hour.
     */
    private static final long DAY = 86_400_000L;
    private static final long HOUR = 3_600_000L;

    /**
     * JUnit creates a new instance for each test method by default, so every test starts with an
     * empty database.
     */
    private final DXTickDB db = new DXTickDB();
    private final DXTickStream stream = db.createStream("calendars");

    /**
     * The stream matches on symbol and type together, so every message uses CUSTOM.
     */
    private void send(InstrumentMessage message, String symbol, long time) {
        message.setSymbol(symbol);
        message.setInstrumentType(InstrumentType.CUSTOM);
        message.setTimeStampMs(time);
        stream.send(message);
    }

    private void sendZone(String code, String zone) {
        CalendarMessage message = new CalendarMessage();
        message.setCalendarCode(code);
        message.setTimeZone(zone);
        // The zone message has time 0, earlier than any session message.
        send(message, "CALENDAR", 0);
    }

    /**
     * Sends one message with a session from startHour to endHour of the given day since the epoch.
     */
    private void sendSession(String code, long time, int day, int startHour, int endHour) {
        TradingSessionInfo session = new TradingSessionInfo();
        // Day 1 from 9 to 12 gives a trade date of 86,400,000, a start of 86,400,000 + 32,400,000
        // = 118,800,000 and an end of 129,600,000. The int factors become long because DAY and
        // HOUR are long.
        session.setTradeDate(day * DAY);
        session.setStartTime(day * DAY + startHour * HOUR);
        session.setEndTime(day * DAY + endHour * HOUR);
        CalendarDateMessage message = new CalendarDateMessage();
        message.getSessions().add(session);
        send(message, code, time);
    }

    @Test
    void readsCalendarAndJoinsSessionsOfOneDateAcrossMessages() {
        sendZone("XNYS", "America/New_York");
        // Two messages share time 10 and trade date day 1. The test expects them joined into one
        // day with both sessions, in the order sent.
        sendSession("XNYS", 10, 1, 9, 12);
        sendSession("XNYS", 10, 1, 13, 17);
        sendSession("XNYS", 20, 3, 9, 17);
        // The OTHER message at time 15 lies between XNYS messages but must be left out, so the
        // calendar has only two days.
        sendSession("OTHER", 15, 2, 9, 17);

        TradingCalendarProvider provider = new TimebaseTradingCalendarProvider(db, "calendars");
        TradingCalendar calendar = provider.getTradingCalendar("XNYS");

        assertEquals(ZoneId.of("America/New_York"), calendar.getTimeZone());
        assertEquals(2, calendar.getTradingDays().size());
        // Day 1 gives 1970-01-02 and day 3 gives 1970-01-04. Day 2 exists only for OTHER, which is
        // why the size is two.
        assertEquals(LocalDate.of(1970, 1, 2), calendar.getStartDate());
        assertEquals(List.of(new TradingSession(DAY + 9 * HOUR, DAY + 12 * HOUR), new TradingSession(DAY + 13 * HOUR, DAY + 17 * HOUR)),
                     calendar.getTradingDays().get(0).getSessions());
        assertEquals(LocalDate.of(1970, 1, 4), calendar.getEndDate());
    }

    @Test
    void rejectsStreamWithoutCalendarSymbol() {
        // Without a CALENDAR message the constructor itself throws, so the zones are read when the
        // provider is built.
        sendSession("XNYS", 10, 1, 9, 17);

        assertThrows(IllegalStateException.class, () -> new TimebaseTradingCalendarProvider(db, "calendars"));
    }

    @Test
    void rejectsCalendarCodeWithoutTimeZone() {
        sendZone("XNYS", "America/New_York");
        // XLON has sessions but no zone message. Building the provider succeeds, and only asking
        // for XLON throws.
        sendSession("XLON", 10, 1, 9, 17);

        TradingCalendarProvider provider = new TimebaseTradingCalendarProvider(db, "calendars");
        assertThrows(IllegalStateException.class, () -> provider.getTradingCalendar("XLON"));
    }

    @Test
    void rejectsTradeDatesInReverseOrder() {
        sendZone("XNYS", "America/New_York");
        // Day 2 is sent at time 10 and day 1 at time 20, so in timestamp order the trade dates go
        // backward.
        sendSession("XNYS", 10, 2, 9, 17);
        sendSession("XNYS", 20, 1, 9, 17);

        TradingCalendarProvider provider = new TimebaseTradingCalendarProvider(db, "calendars");
        assertThrows(IllegalStateException.class, () -> provider.getTradingCalendar("XNYS"));
    }
}
