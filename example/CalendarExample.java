/*
 * Builds an in-memory tick database with one stream of calendar messages, then builds a
 * `TradingCalendar` for XNYS through the Timebase provider and prints the answers to a few
 * lookups. A header message under symbol CALENDAR gives the calendar code and its time zone. Each
 * session message goes under the code itself, XNYS, and carries one session. The provider reads
 * the stream by name, so the writes must finish before it is built.
 */
import lansaren.calendar.TradingCalendar;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.calendar.providers.timebase.TimebaseTradingCalendarProvider;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.timebase.api.messages.calendar.CalendarDateMessage;
import lansaren.timebase.api.messages.calendar.CalendarMessage;
import lansaren.timebase.api.messages.calendar.TradingSessionInfo;

import java.time.Instant;
import java.time.LocalDate;

/**
 * Reads a calendar from a stream of the in-memory Timebase stand-in and asks it a few questions.
 */
public class CalendarExample {

    public static void main(String[] args) {
        DXTickDB db = new DXTickDB();
        String streamName = "calendars";
        // Creating the stream replaces any stream of that name, and the provider later finds this
        // stream through that same name.
        DXTickStream stream = db.createStream(streamName);

        CalendarMessage calendar = new CalendarMessage();
        calendar.setSymbol("CALENDAR");
        // The stream matches messages on symbol and instrument type together, so every message
        // here sets both.
        calendar.setInstrumentType(InstrumentType.CUSTOM);
        calendar.setCalendarCode("XNYS");
        calendar.setTimeZone("America/New_York");
        stream.send(calendar);

        // Regular hours 09:30-16:00 New York (14:30-21:00 UTC); 2024-01-03 is left out as a day off.
        for (String date : new String[] {"2024-01-02", "2024-01-04", "2024-01-05"}) {
            TradingSessionInfo session = new TradingSessionInfo();
            // The trade date is the UTC midnight of the date. 14:30Z is 09:30 in New York in
            // January, which is UTC-5.
            session.setTradeDate(Instant.parse(date + "T00:00:00Z").toEpochMilli());
            session.setStartTime(Instant.parse(date + "T14:30:00Z").toEpochMilli());
            session.setEndTime(Instant.parse(date + "T21:00:00Z").toEpochMilli());
            CalendarDateMessage message = new CalendarDateMessage();
            message.setSymbol("XNYS");
            message.setInstrumentType(InstrumentType.CUSTOM);
            // The message time is the trade date's midnight, so the timestamp order of the stream
            // follows the trade dates; the provider test rejects trade dates that come in reverse
            // order.
            message.setTimeStampMs(session.getTradeDate());
            // One session goes in each message. The provider test shows that sessions of one date
            // sent in several messages are joined into one day.
            message.getSessions().add(session);
            stream.send(message);
        }

        // The constructor reads the stream, and the provider test shows it throws
        // `IllegalStateException` when no CALENDAR message is there.
        TradingCalendarProvider provider = new TimebaseTradingCalendarProvider(db, streamName);
        TradingCalendar tradingCalendar = provider.getTradingCalendar("XNYS");
        // 15:00Z on 2024-01-03 falls on the skipped date, so the two lookups below must search
        // backward and forward across that gap.
        Instant dayOff = Instant.parse("2024-01-03T15:00:00Z");

        System.out.println("Calendar: " + tradingCalendar);
        System.out.println("Days: " + tradingCalendar.getTradingDays());
        System.out.println("2024-01-02 is a trading day: " + tradingCalendar.isTradingDay(LocalDate.parse("2024-01-02")));
        // A date with no entry gives false, as the calendar tests expect.
        System.out.println("2024-01-03 is a trading day: " + tradingCalendar.isTradingDay(LocalDate.parse("2024-01-03")));
        // 15:00Z falls inside 14:30-21:00Z of 2024-01-02.
        System.out.println("Session at 2024-01-02T15:00Z: " + tradingCalendar.getTradingSession(Instant.parse("2024-01-02T15:00:00Z")));
        System.out.println("Previous session at " + dayOff + ": " + tradingCalendar.getCurrentOrPreviousTradingSession(dayOff));
        System.out.println("Next session at " + dayOff + ": " + tradingCalendar.getCurrentOrNextTradingSession(dayOff));
    }
}
