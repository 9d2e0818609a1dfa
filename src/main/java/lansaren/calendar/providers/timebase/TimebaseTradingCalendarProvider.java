/*
 * Builds trading calendars from a Timebase stream in two phases. The constructor reads every
 * calendar message of the meta-info instrument once and keeps each calendar code's time zone. Each
 * later getTradingCalendar call looks up that zone, then re-reads the stream for the instrument
 * named by the code and groups its session records into trading days. The zone map is filled only
 * in the constructor, so zone messages written after construction are not seen by this provider.
 */
package lansaren.calendar.providers.timebase;

import lansaren.calendar.TradingCalendar;
import lansaren.calendar.TradingDay;
import lansaren.calendar.TradingSession;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.qsrv.hf.pub.ConstantInstrumentKey;
import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.timebase.api.messages.calendar.CalendarDateMessage;
import lansaren.timebase.api.messages.calendar.CalendarMessage;
import lansaren.timebase.api.messages.calendar.TradingSessionInfo;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to trading calendars which data stored in Timebase stream.
 */
public class TimebaseTradingCalendarProvider implements TradingCalendarProvider {

    /**
     * Name of special instrument which contains information about calendars and their time zones.
     */
    private static final String CALENDAR_META_INFO_SYMBOL = "CALENDAR";

    /**
     * Source stream with calendars data.
     */
    private final DXTickStream calendarStream;
    /**
     * Maps calendar code to zone; if the meta instrument holds several messages for one code, the
     * last in cursor order wins because put replaces the earlier value.
     */
    private final Map<String, ZoneId> calendarZones = new HashMap<>();

    public TimebaseTradingCalendarProvider(DXTickDB tickDb, String calendarStreamName) {
        this(tickDb.getStream(calendarStreamName));
    }

    /**
     * Reading meta info here means that a missing meta instrument or a bad zone ID fails
     * construction rather than a later lookup.
     */
    public TimebaseTradingCalendarProvider(DXTickStream calendarStream) throws NullPointerException {
        if(calendarStream == null)
            throw new NullPointerException("Calendar stream is not found or null");

        this.calendarStream = calendarStream;
        initCalendarMetaInfo();
    }

    private void initCalendarMetaInfo() {
        InstrumentIdentity calendarMetaInfoIdentity = new ConstantInstrumentKey(InstrumentType.CUSTOM, CALENDAR_META_INFO_SYMBOL);

        long[] timeRange = calendarStream.getTimeRange(calendarMetaInfoIdentity);
        if(timeRange == null)
            throw new IllegalStateException("Calendar meta info is not found in stream '" + calendarStream.getName() + "'");

        try (TickCursor cursor = openCalendarCursor(calendarMetaInfoIdentity)) {
            while (cursor.next()) {
                InstrumentMessage message = cursor.getMessage();
                if (message instanceof CalendarMessage) {
                    CalendarMessage calendarMessage = (CalendarMessage) message;
                    // ZoneId.of throws DateTimeException for an unrecognised zone string, which
                    // aborts construction.
                    calendarZones.put(calendarMessage.getCalendarCode().toString(), ZoneId.of(calendarMessage.getTimeZone().toString()));
                }
            }
        }
    }

    /**
     * Creates {@link TradingCalendar} from {@link CalendarDateMessage} records stored in stream.
     *
     * @param calendarCode Calendar code
     *
     * @return TradingCalendar which read content from some stored data and return calculated data.
     */
    @Override
    public TradingCalendar getTradingCalendar(String calendarCode) {
        // An empty code is rejected with the same NullPointerException as null; a code without a
        // stored zone throws IllegalStateException even if the stream holds sessions for it.
        if(calendarCode == null || calendarCode.isEmpty())
            throw new NullPointerException("Calendar code is null");

        ZoneId timeZone = calendarZones.get(calendarCode);

        if (timeZone == null)
            throw new IllegalStateException("Calendar time zone is not defined for calendar '" + calendarCode + "'");

        return new TradingCalendar(calendarCode, timeZone, getTradingDays(calendarCode));
    }

    private List<TradingDay> getTradingDays(String calendarCode) {
        List<TradingDay> result = new ArrayList<>();

        try (TickCursor cursor = openCalendarCursor(new ConstantInstrumentKey(InstrumentType.CUSTOM, calendarCode))) {

            // Long.MIN_VALUE marks that no date has been seen yet, so the first session starts a
            // group without flushing an empty one.
            long currentTradeDate = Long.MIN_VALUE;
            List<TradingSession> currentDaySessions = new ArrayList<>();

            while (cursor.next()) {
                InstrumentMessage message = cursor.getMessage();

                if (message instanceof CalendarDateMessage) {
                    CalendarDateMessage calendarDateMessage = (CalendarDateMessage) message;

                    for (TradingSessionInfo tradingSession : calendarDateMessage.getSessions()) {
                        long tradeDateUtc = tradingSession.getTradeDate();
                        TradingSession session = new TradingSession(tradingSession.getStartTime(), tradingSession.getEndTime());

                        // Dates must be non-decreasing across the cursor: an equal date extends
                        // the current group, a larger one flushes it, and a smaller one throws.
                        // E.g. dates D1, D1, D2 yield a day D1 with two sessions, with D2 left
                        // pending.
                        if (currentTradeDate != tradeDateUtc) {
                            if (tradeDateUtc < currentTradeDate)
                                throw new IllegalStateException("Reverse order of trading sessins in calendar stream. Message: " + calendarDateMessage.toString() + ", previous trade date: " + currentTradeDate);

                            if(currentTradeDate != Long.MIN_VALUE) {
                                // Reusing and clearing the buffer works because the TradingDay
                                // constructor copies the list; a day whose sessions overlap or are
                                // out of order throws IllegalArgumentException here.
                                result.add(createTradingDay(currentTradeDate, currentDaySessions));
                                currentDaySessions.clear();
                            }

                            currentTradeDate = tradeDateUtc;
                        }

                        currentDaySessions.add(session);
                    }
                }
            }

            // The last group is never flushed inside the loop, so it is added here; with no
            // session records the result stays empty.
            if(currentTradeDate != Long.MIN_VALUE) {
                result.add(createTradingDay(currentTradeDate, currentDaySessions));
            }

        }

        return result;
    }

    private TickCursor openCalendarCursor(InstrumentIdentity... identities) {
        // Starting at Long.MIN_VALUE reads the whole history of the given instruments, with
        // default selection options.
        return calendarStream.select(Long.MIN_VALUE, new SelectionOptions(), null, identities);
    }

    private TradingDay createTradingDay(long tradeDate, List<TradingSession> sessions)
    {
        // Converts the trade date milliseconds to a calendar date in TradingCalendar.UtcZoneId,
        // not in the calendar's own zone.
        return new TradingDay(Instant.ofEpochMilli(tradeDate).atZone(TradingCalendar.UtcZoneId).toLocalDate(), sessions);
    }
}
