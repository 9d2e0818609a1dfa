/*
 * Answers trading-calendar queries over an ordered list of trading days keyed by UTC-midnight
 * epoch milliseconds: whether a date trades, which day lies a number of trading days away, and
 * which day and session contain or surround a timestamp. Construction validates the order of the
 * days and then builds an array with one slot per calendar date from the first trading date to the
 * last, holding that date's list position or -1. The date and time lookups turn their input into a
 * slot of that array and walk neighbouring slots to reach earlier or later trading days. Failed
 * lookups raise IllegalArgumentException internally, and several public methods turn that into
 * null or false.
 */
package lansaren.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TradingCalendar {

    /**
     * Zone used for every conversion between LocalDate and epoch milliseconds, so date keys are
     * UTC midnights whatever zone the calendar reports.
     */
    public static final ZoneId UtcZoneId = ZoneId.of("UTC");
    /**
     * One day in milliseconds, 86,400,000; date arithmetic steps and divides by this fixed length,
     * which matches UTC days.
     */
    private final static long ONE_DAY = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);

    private final String calendarCode;
    private final ZoneId timeZone;
    private final long startDateMilli;
    private final long endDateMilli;
    /**
     * Held in strictly ascending date order with no overlap between one day's session end and the
     * next day's session start, as the constructor checks; positions in this list are what the day
     * index stores.
     */
    private final List<TradingDay> tradingDays;
    // Maps day index to trading day.
    private int[] dayIndexToTradingDay;

    /**
     * Constructor using collection of trading days.
     */
    public TradingCalendar(String calendarCode, ZoneId timeZone, List<TradingDay> tradingDays)
        throws IllegalArgumentException {
        // The first and last days' dates become the interval; an empty list passes Long.MAX_VALUE
        // and Long.MIN_VALUE, yet construction still fails because building the index asks for the
        // start date and gets IllegalStateException.
        this(calendarCode,
             timeZone,
             tradingDays.size() == 0 ? Long.MAX_VALUE : tradingDays.get(0).getDateMilli(),
             tradingDays.size() == 0 ? Long.MIN_VALUE : tradingDays.get(tradingDays.size() - 1).getDateMilli(),
             tradingDays);
    }

    /**
     * Constructor using collection of trading days and date interval.
     */
    public TradingCalendar(String calendarCode, ZoneId timeZone,
                           LocalDate startDate, LocalDate endDate,
                           List<TradingDay> tradingDays) {
        // Both dates become their UTC-midnight milliseconds before delegating.
        this(
                calendarCode,
                timeZone,
                convertLocalDateToMilli(startDate), convertLocalDateToMilli(endDate),
                tradingDays
        );
    }

    /**
     * Constructor using collection of trading days and date interval.
     */
    public TradingCalendar(String calendarCode, ZoneId timeZone,
                           long startDateMilli, long endDateMilli,
                           List<TradingDay> tradingDays) {
        // Runs before any field is set, so out-of-order days or overlapping sessions are rejected
        // with IllegalArgumentException.
        validateTradingDays(tradingDays);
        this.calendarCode = calendarCode;
        this.timeZone = timeZone;
        this.startDateMilli = startDateMilli;
        this.endDateMilli = endDateMilli;
        // The index built next is computed once from this list, so the caller's list, which backs
        // this read-only view, must not change afterwards.
        this.tradingDays = Collections.unmodifiableList(tradingDays);
        // Needs tradingDays already assigned; with an empty list it throws IllegalStateException
        // from getStartDate.
        buildTradingDayIndex();
    }

    /**
     * Checks each adjacent pair: dates must strictly increase, and the earlier day's session end
     * may equal but not pass the later day's session start, so back-to-back days may share one
     * boundary instant.
     */
    private static void validateTradingDays(List<TradingDay> tradingDays) throws IllegalArgumentException {
        for (int i = 1; i < tradingDays.size(); i++) {
            TradingDay previousDay = tradingDays.get(i - 1);
            TradingDay currentDay = tradingDays.get(i);
            if (previousDay.getDateMilli() >= currentDay.getDateMilli())
                throw new IllegalArgumentException(String.format("Trading days are intersected: '%s' and '%s'", TimeFormatUtil.formatTime(previousDay.getDate()),
                                                                         TimeFormatUtil.formatTime(currentDay.getDate())));
            if (previousDay.getSessionEndMilli() > currentDay.getSessionStartMilli())
                throw new IllegalArgumentException(String.format("Trading sessions are intersected: '%s' and '%s'", previousDay.toString(),
                                                                         currentDay.toString()));
        }
    }

    /**
     * Floors a timestamp to its UTC midnight by dropping the remainder of a day; for example
     * 90,000,000 ms gives 86,400,000 ms.
     */
    private static long getDateForTimestamp(long time) {
        return time - time % ONE_DAY;
    }

    private static LocalDate getDateForTimestamp(Instant time) {
        return OffsetDateTime.ofInstant(time, UtcZoneId).toLocalDate();
    }

    /**
     * For INSIDE_TRADING_SESSION and ANYWHERE the time must lie between the day's session start
     * and end, both inclusive. SESSION_START matches only when the time equals the day's session
     * start exactly, and SESSION_END only when it equals the day's session end, because the
     * inclusive-range clause is excluded for that value.
     */
    private static boolean isTimeInsideTradingDay(long timeMilli, TradingDay tradingDay, TimeIs timeIs) {
        return ((tradingDay.getSessionStartMilli() == timeMilli && timeIs == TimeIs.SESSION_START) || tradingDay.getSessionStartMilli() <= timeMilli && timeIs != TimeIs.SESSION_START)
               && ((tradingDay.getSessionEndMilli() == timeMilli && timeIs == TimeIs.SESSION_END) || tradingDay.getSessionEndMilli() >= timeMilli && timeIs != TimeIs.SESSION_END);
    }

    /**
     * Returns the first session whose inclusive range holds the time, scanning forward for
     * SESSION_START and backward for every other value, so a time on the boundary shared by two
     * touching sessions yields the earlier one for SESSION_START and the later one otherwise; null
     * when the time falls in a gap.
     */
    private static TradingSession findTradingSessionInsideDay(TradingDay tradingDay, long timeMilli, TimeIs timeIs) {
        TradingSession session;
        if (timeIs == TimeIs.SESSION_START) {
            for (int i = 0; i < tradingDay.getSessions().size(); i++) {
                session = tradingDay.getSessions().get(i);
                if (session.getStartMilli() <= timeMilli && session.getEndMilli() >= timeMilli)
                    return session;
            }
        } else {
            for (int i = tradingDay.getSessions().size() - 1; i >= 0; i--) {
                session = tradingDay.getSessions().get(i);
                if (session.getStartMilli() <= timeMilli && session.getEndMilli() >= timeMilli)
                    return session;
            }
        }
        return null;
    }

    /**
     * @return Unique name for this calendar
     */
    public String getCalendarCode() {
        return calendarCode;
    }

    /**
     * @return Read-only collection of trading days
     */
    public List<TradingDay> getTradingDays() {
        return tradingDays;
    }

    /**
     * @return Date of first available trading day
     */
    public LocalDate getStartDate() throws IllegalStateException {
        return convertLocalDateFromMilli(getStartDateMilli());
    }

    /**
     * @return Date of last available trading day
     */
    public LocalDate getEndDate() throws IllegalStateException {
        return convertLocalDateFromMilli(getEndDateMilli());
    }

    /**
     * @return Date of first available trading day in epoch milliseconds
     */
    public long getStartDateMilli() throws IllegalStateException {
        if (tradingDays.isEmpty())
            throw new IllegalStateException("Trading day collection is empty.");
        return tradingDays.get(0).getDateMilli();
    }

    /**
     * @return Date of last available trading day in epoch milliseconds
     */
    public long getEndDateMilli() throws IllegalStateException {
        if (tradingDays.isEmpty())
            throw new IllegalStateException("Trading day collection is empty.");
        return tradingDays.get(tradingDays.size() - 1).getDateMilli();
    }

    /**
     * @return Time zone of this calendar
     */
    public ZoneId getTimeZone() {
        return timeZone;
    }

    /**
     * Checks that specified date is trading day
     *
     */
    public boolean isTradingDay(LocalDate date) throws IllegalArgumentException {
        // The date becomes its UTC midnight before the index lookup.
        return isTradingDay(convertLocalDateToMilli(date));
    }

    /**
     * Checks that specified date is trading day
     *
     */
    public boolean isTradingDay(long dateMilli) throws IllegalArgumentException {
        // Dates outside the first-to-last range make getDateIndex throw; that case is reported as
        // false instead of passed on.
        try {
            return getTradingDayIndex(dateMilli) != -1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns trading day information.
     * If specified date is missing in {@code tradingDays} collection function returns {@code null} value.
     */
    public TradingDay getTradingDay(LocalDate date) {
        return getTradingDay(convertLocalDateToMilli(date));
    }

    /**
     * Returns trading day information.
     * If specified date is missing in {@code tradingDays} collection function returns {@code null} value.
     */
    public TradingDay getTradingDay(long dateMilli) {
        // Offset 0 on a non-trading date reaches tradingDays.get(-1); that
        // IndexOutOfBoundsException, like the out-of-range IllegalArgumentException, becomes null
        // here.
        try {
            return getTradingDayWithOffset(dateMilli, 0);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns trading day by specified offset days forward or backward.
     * If specified date is outside of the calendar interval function throws {@code IllegalArgumentException}.
     */
    public TradingDay getTradingDayWithOffset(LocalDate date, int offset)
            throws IndexOutOfBoundsException, IllegalArgumentException {
        return getTradingDayWithOffset(convertLocalDateToMilli(date), offset);
    }

    /**
     * Returns trading day by specified offset days forward or backward. If specified date is outside of the calendar interval function throws {@code IllegalArgumentException}.
     */
    public TradingDay getTradingDayWithOffset(long dateMilli, int offset)
            throws IndexOutOfBoundsException, IllegalArgumentException {
        // -1 means the date lies inside the range but does not trade; a date outside the range
        // throws IllegalArgumentException here.
        int tradingDayIndex = getTradingDayIndex(dateMilli);
        if (tradingDayIndex == -1 && offset != 0) {
            // A non-trading date counts from the nearest trading day in the offset's direction.
            int dayIndex = getDateIndex(dateMilli);
            // The index's first slot holds the first trading day and, when dates are UTC
            // midnights, its last slot holds the last one, so this scan finds a trading slot in
            // either direction.
            while (dayIndexToTradingDay[dayIndex] == -1)
                dayIndex += offset > 0 ? 1 : -1;
            // Steps the found position back by one toward the start so that adding the offset
            // counts it as the first step. With slots [0, 1, -1, 2], slot 2 with offset +1 finds
            // slot 3 (position 2), sets 1 and returns position 2; with offset -1 it finds slot 1,
            // sets 2 and returns position 1.
            tradingDayIndex = dayIndexToTradingDay[dayIndex] - (offset > 0 ? 1 : -1);
        }
        // Offsets running past either end of the list throw IndexOutOfBoundsException.
        return tradingDays.get(tradingDayIndex + offset);
    }

    /**
     * Checks that specified timestamp is trading session
     *
     */
    public boolean isTradingSession(Instant time) {
        return isTradingSession(time.toEpochMilli());
    }

    /**
     * Checks that specified timestamp is trading session
     *
     */
    public boolean isTradingSession(long timeMilli) {
        // Uses INSIDE_TRADING_SESSION, so a time in a gap between sessions or outside every day
        // gives false.
        return getTradingSession(timeMilli) != null;
    }

    private void buildTradingDayIndex() {
        // One slot per calendar date from the first trading date to the last, both included;
        // trading dates D, D+1 and D+3 give four slots.
        int days = (int) ChronoUnit.DAYS.between(getStartDate(), getEndDate()) + 1;
        dayIndexToTradingDay = new int[days];
        long currentDate = getStartDateMilli();
        int tradingDayIndex = 0;
        for (int i = 0; i < dayIndexToTradingDay.length; ++i) {
            // Walks dates and list together: a slot takes the next unmatched list position only
            // when its date equals that day's milliseconds exactly, so each day's date must be a
            // whole number of days after the first to be indexed. For D, D+1, D+3 the array
            // becomes [0, 1, -1, 2].
            if (tradingDayIndex < tradingDays.size() && currentDate == tradingDays.get(tradingDayIndex).getDateMilli()) {
                dayIndexToTradingDay[i] = tradingDayIndex;
                tradingDayIndex += 1;
            } else {
                dayIndexToTradingDay[i] = -1;
            }
            currentDate += ONE_DAY;
        }
    }

    private int getDateIndex(long dateMilli) throws IllegalArgumentException {
        // The upper bound is the last date's midnight, so a later time on the final date is
        // rejected here.
        if (dateMilli < getStartDateMilli() || dateMilli > getEndDateMilli())
            throwDateOutOfIntervalException(dateMilli);
        // Integer division maps any time within a date to that date's slot; the start plus two
        // days and five seconds gives slot 2.
        return (int) ((dateMilli - getStartDateMilli()) / ONE_DAY);
    }

    private int getTradingDayIndex(long dateMilli) throws IllegalArgumentException {
        // Yields a list position, or -1 for a non-trading date inside the range.
        return dayIndexToTradingDay[getDateIndex(dateMilli)];
    }

    /**
     * Returns information about trading day and session corresponding to specified time
     *
     */
    public TradingDayAndSession getTradingSession(Instant time) {
        return getTradingSession(time.toEpochMilli());
    }

    /**
     * Returns information about trading day and session corresponding to specified time
     *
     */
    public TradingDayAndSession getTradingSession(long timeMilli) {
        try {
            // Any IllegalArgumentException from the search, for a time outside the calendar or
            // outside every session, becomes null.
            return getTradingSessionInternal(timeMilli, TimeIs.INSIDE_TRADING_SESSION);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns information about trading day and session corresponding to specified time
     *
     */
    public TradingDayAndSession getTradingSession(Instant time, TimeIs timeIs) {
        return getTradingSession(time.toEpochMilli(), timeIs);
    }

    /**
     * Returns information about trading day and session corresponding to specified time
     *
     */
    public TradingDayAndSession getTradingSession(long timeMilli, TimeIs timeIs) {
        try {
            return getTradingSessionInternal(timeMilli, timeIs);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Starts from the slot of the time's date, finds the nearest trading days on either side, then
     * decides which day owns the time under the chosen TimeIs; each failure throws
     * IllegalArgumentException.
     */
    private TradingDayAndSession getTradingSessionInternal(long timeMilli, TimeIs timeIs) throws IllegalArgumentException {
        int dayIndex = getInitialDateIndex(timeMilli);
        int tradingDayIndex = dayIndexToTradingDay[dayIndex];
        // null when the time's own date does not trade; a neighbouring day may still own it.
        TradingDay tradingDay = tradingDayIndex != -1 ? tradingDays.get(tradingDayIndex) : null;
        TradingDay previousDay = null;
        // Search previous trading day
        int previousDayIterator = dayIndex - 1;
        while (previousDayIterator >= 0) {
            int previousDayIndex = dayIndexToTradingDay[previousDayIterator];
            // Leaves the iterator one slot past the found day, so the outward walk further down
            // resumes from the next earlier slot.
            previousDayIterator--;
            if (previousDayIndex != -1) {
                previousDay = tradingDays.get(previousDayIndex);
                break;
            }
        }
        // Search next trading day
        TradingDay nextDay = null;
        int nextDayIterator = dayIndex + 1;
        while (nextDayIterator < dayIndexToTradingDay.length) {
            int nextDayIndex = dayIndexToTradingDay[nextDayIterator];
            nextDayIterator++;
            if (nextDayIndex != -1) {
                nextDay = tradingDays.get(nextDayIndex);
                break;
            }
        }
        // Reached only when neither the date nor any slot on either side trades.
        if (tradingDay == null && previousDay == null && nextDay == null)
            throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.NOT_WORKING_DAY, timeMilli);

        // When the own date does not own the time, earlier days are tried while the time is no
        // later than their session end, covering sessions that run past their date's UTC midnight,
        // then later days while the time is at or after their session start.
        if (tradingDay == null || !isTimeInsideTradingDay(timeMilli, tradingDay, timeIs)) {
            // check previous day
            while (previousDay != null && timeMilli <= previousDay.getSessionEndMilli()) {
                if (isTimeInsideTradingDay(timeMilli, previousDay, timeIs)) {
                    TradingSession timeRange = findTradingSessionInsideDay(previousDay, timeMilli, timeIs);
                    // A null session is accepted only for ANYWHERE, where the time sits inside the
                    // day but between its sessions.
                    if (timeRange == null && timeIs != TimeIs.ANYWHERE)
                        throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.OUT_OF_PREVIOUS_DAY_RANGE, timeMilli);
                    return new TradingDayAndSession(previousDay, timeRange);
                }
                // This day ends at or after the time but does not own it under timeIs, so the next
                // earlier trading day is tested.
                previousDay = null;
                while (previousDayIterator >= 0) {
                    int previousDayIndex = dayIndexToTradingDay[previousDayIterator];
                    previousDayIterator--;
                    if (previousDayIndex != -1) {
                        previousDay = tradingDays.get(previousDayIndex);
                        break;
                    }
                }
            }
            // check next day
            while (nextDay != null && timeMilli >= nextDay.getSessionStartMilli()) {
                if (isTimeInsideTradingDay(timeMilli, nextDay, timeIs)) {
                    TradingSession timeRange = findTradingSessionInsideDay(nextDay, timeMilli, timeIs);
                    if (timeRange == null && timeIs != TimeIs.ANYWHERE)
                        throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.OUT_OF_NEXT_DAY_RANGE, timeMilli);
                    return new TradingDayAndSession(nextDay, timeRange);
                }
                nextDay = null;
                while (nextDayIterator < dayIndexToTradingDay.length) {
                    int nextDayIndex = dayIndexToTradingDay[nextDayIterator];
                    nextDayIterator++;
                    if (nextDayIndex != -1) {
                        nextDay = tradingDays.get(nextDayIndex);
                        break;
                    }
                }
            }
            // The time falls after one day's sessions end and before the next day's begin.
            throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.BETWEEN_TRADING_SESSION, timeMilli);

        } else if ((timeIs == TimeIs.INSIDE_TRADING_SESSION || timeIs == TimeIs.ANYWHERE)
                   && timeMilli == tradingDay.getSessionEndMilli()
                   && nextDay != null && timeMilli == nextDay.getSessionStartMilli()) {
            // The time is both this day's session end and the next day's session start;
            // INSIDE_TRADING_SESSION and ANYWHERE give it to the next day, so a shared boundary
            // belongs to the session that begins there.
            TradingSession nextDayTimeRange = findTradingSessionInsideDay(nextDay, timeMilli, timeIs);
            if (nextDayTimeRange == null)
                throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.OUT_OF_NEXT_DAY_RANGE, timeMilli);
            return new TradingDayAndSession(nextDay, nextDayTimeRange);
        } else {
            // The own date owns the time; for INSIDE_TRADING_SESSION a time between two of its
            // sessions throws, while ANYWHERE returns the day with a null session.
            TradingSession timeRange = findTradingSessionInsideDay(tradingDay, timeMilli, timeIs);
            if (timeRange == null && timeIs != TimeIs.ANYWHERE)
                throwTimeIntervalSearchException(TimeIntervalSearchErrorCode.OUT_OF_CURRENT_DAY_RANGE, timeMilli);
            return new TradingDayAndSession(tradingDay, timeRange);
        }
        return null;
    }

    /**
     * Returns last trading session that started before {@code timeMilli} or current if {@code timeMilli} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrPreviousTradingSession(Instant time)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrPreviousTradingSession(time.toEpochMilli());
    }

    /**
     * Returns last trading session that started before {@code timeMilli} or current if {@code timeMilli} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrPreviousTradingSession(long timeMilli)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrPreviousTradingSession(timeMilli, true);
    }

    /**
     * Returns last trading session that started before {@code timestamp} or current if {@code timestamp} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrPreviousTradingSession(Instant time, boolean allowSessionStart)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrPreviousTradingSession(time.toEpochMilli(), allowSessionStart);
    }

    /**
     * Returns last trading session that started before {@code timestamp} or current if {@code timestamp} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrPreviousTradingSession(long timeMilli, boolean allowSessionStart)
            throws IllegalArgumentException, IllegalStateException {
        // Move forward past trading dates that started before timestamp
        int dateIndex = getInitialDateIndex(timeMilli);
        // Stops at the first trading day whose session start is after the time, or at the last
        // slot, so the backward pass below begins no earlier than needed.
        while (dateIndex < dayIndexToTradingDay.length - 1 &&
               (dayIndexToTradingDay[dateIndex] == -1
                || (dayIndexToTradingDay[dateIndex] != -1
                    && timeMilli >= tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionStartMilli())))
            dateIndex++;

        // Walks backward; each continue drops to the loop condition, which decrements the index,
        // and passing slot 0 ends in IllegalArgumentException.
        do {
            if (dayIndexToTradingDay[dateIndex] == -1)
                continue;
            // Skips days whose sessions start after the time, and a day starting exactly at it
            // when allowSessionStart is false.
            if (dayIndexToTradingDay[dateIndex] != -1
                && timeMilli < tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionStartMilli()
                || (!allowSessionStart
                    && timeMilli == tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionStartMilli())) {
                continue;
            }
            // When the time is both this day's session start and the adjacent calendar date's
            // session end, steps back to that earlier day so its last session, which ends at the
            // time, is returned.
            if (timeMilli == tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionStartMilli()
                    && dateIndex - 1 >= 0
                    && dayIndexToTradingDay[dateIndex - 1] != -1
                    && tradingDays.get(dayIndexToTradingDay[dateIndex - 1]).getSessionEndMilli() == timeMilli)
                dateIndex--;
            TradingDay tradingDay = tradingDays.get(dayIndexToTradingDay[dateIndex]);
            // Scans from the last session backward for the latest one starting before the time, or
            // at it when allowSessionStart is true; a day with none throws IllegalStateException.
            for (int i = tradingDay.getSessions().size() - 1; i >= 0; i--) {
                TradingSession range = tradingDay.getSessions().get(i);
                if (range.getStartMilli() < timeMilli || (allowSessionStart && range.getStartMilli() == timeMilli))
                    return new TradingDayAndSession(tradingDay, range);
            }
            throw new IllegalStateException(String.format("Cannot find Last TradingPeriod for %s. Invalid logic.",
                                                                  TimeFormatUtil.formatTime(
                                                                                           Instant.ofEpochMilli(timeMilli))));
        } while (--dateIndex >= 0);
        throw new IllegalArgumentException(String.format("Last trading period for %s is outside of calendar interval for calendar '%s'.",
                                                                 TimeFormatUtil.formatTime(Instant.ofEpochMilli(timeMilli)), getCalendarCode()));

    }

    /**
     * Returns next trading session that ends after {@code timeMilli} or current if {@code timeMilli} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrNextTradingSession(Instant time)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrNextTradingSession(time.toEpochMilli());
    }

    /**
     * Returns next trading session that ends after {@code timeMilli} or current if {@code timeMilli} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrNextTradingSession(long timeMilli)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrNextTradingSession(timeMilli, true);
    }

    /**
     * Returns next trading session that ends after {@code timestamp} or current if {@code timestamp} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrNextTradingSession(Instant time, boolean allowSessionEnd)
            throws IllegalArgumentException, IllegalStateException {
        return getCurrentOrNextTradingSession(time.toEpochMilli(), allowSessionEnd);
    }

    /**
     * Returns next trading session that ends after {@code timestamp} or current if {@code timestamp} is inside of the session.
     *
     */
    public TradingDayAndSession getCurrentOrNextTradingSession(long timeMilli, boolean allowSessionEnd)
            throws IllegalArgumentException, IllegalStateException {
        // Move backward past trading dates that end after timestamp
        int dateIndex = getInitialDateIndex(timeMilli);
        // Stops at the last trading day whose session end is before the time, or at slot 0, so the
        // forward pass below begins no later than needed.
        while (dateIndex > 0 &&
               (dayIndexToTradingDay[dateIndex] == -1
                || (dayIndexToTradingDay[dateIndex] != -1
                    && timeMilli <= tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionEndMilli())))
            dateIndex--;

        // Walks forward; each continue reaches the increment in the loop condition, and running
        // past the last slot ends in IllegalArgumentException.
        do {
            if (dayIndexToTradingDay[dateIndex] == -1)
                continue;
            // Skips days whose sessions ended before the time, and a day ending exactly at it when
            // allowSessionEnd is false.
            if (dayIndexToTradingDay[dateIndex] != -1
                && timeMilli > tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionEndMilli()
                || (!allowSessionEnd
                    && timeMilli == tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionEndMilli())) {
                continue;
            }

            // When the time is this day's session end and the next calendar date's session start,
            // steps forward so the session starting at the time is returned instead of the one
            // ending there.
            if (timeMilli == tradingDays.get(dayIndexToTradingDay[dateIndex]).getSessionEndMilli()
                    && dateIndex + 1 < dayIndexToTradingDay.length
                    && dayIndexToTradingDay[dateIndex + 1] != -1
                    && tradingDays.get(dayIndexToTradingDay[dateIndex + 1]).getSessionStartMilli() == timeMilli)
                dateIndex++;

            TradingDay tradingDay = tradingDays.get(dayIndexToTradingDay[dateIndex]);
            // Returns the first session ending after the time, or at it when allowSessionEnd is
            // true; a day with none throws IllegalStateException.
            for (int i = 0; i < tradingDay.getSessions().size(); i++) {
                TradingSession range = tradingDay.getSessions().get(i);
                if (range.getEndMilli() > timeMilli || (allowSessionEnd && range.getEndMilli() == timeMilli))
                    return new TradingDayAndSession(tradingDay, range);
            }

            throw new IllegalStateException(String.format("Cannot find Last TradingPeriod for %s. Invalid logic.",
                                                                  Instant.ofEpochMilli(timeMilli)));
        } while (++dateIndex != dayIndexToTradingDay.length);

        throw new IllegalArgumentException(String.format("Next trading period for %s is outside of calendar interval for calendar '%s'.",
                                                                 TimeFormatUtil.formatTime(
                                                                                          Instant.ofEpochMilli(timeMilli)), getCalendarCode()));
    }

    /**
     * Times whose UTC date precedes the first trading date still map to slot 0 if at or after that
     * day's session start, and times past the last date map to the final slot if not after its
     * session end; a first day whose session starts two hours before its date's UTC midnight owns
     * a time one hour before that midnight. Other times outside the range throw
     * IllegalArgumentException.
     */
    private int getInitialDateIndex(long timeMilli) {
        long date = getDateForTimestamp(timeMilli);
        int idx = -1;
        if (date < getStartDateMilli()) {
            if (tradingDays.size() > 0 && timeMilli >= tradingDays.get(0).getSessionStartMilli())
                idx = 0;
            else
                throwTimeOutOfIntervalException(timeMilli);
        } else if (date > getEndDateMilli()) {
            if (tradingDays.size() > 0 && timeMilli <= tradingDays.get(tradingDays.size() - 1).getSessionEndMilli())
                idx = dayIndexToTradingDay.length - 1;
            else
                throwTimeOutOfIntervalException(timeMilli);
        }

        // Dates inside the range take their slot from getDateIndex.
        return (idx == -1) ? getDateIndex(date) : idx;
    }

    @Override
    public String toString() {
        return String.format("%s (%s - %s, tz: %s)", calendarCode,
                                     TimeFormatUtil.formatTime(tradingDays.get(0).getDate()),
                                     TimeFormatUtil.formatTime(tradingDays.get(tradingDays.size() - 1).getDate()),
                                     timeZone.toString());
    }

    private void throwDateOutOfIntervalException(long dateMilli) {
        // Shows the UTC date containing the millisecond value.
        LocalDate date = convertLocalDateFromMilli(dateMilli);
        throw new IllegalArgumentException(String.format("Date %s is outside of calendar interval for calendar '%s'.",
                                                                 TimeFormatUtil.formatTime(date), getCalendarCode()));
    }

    private void throwTimeOutOfIntervalException(long timeMilli) {
        Instant time = Instant.ofEpochMilli(timeMilli);
        throw new IllegalArgumentException(String.format("Time %s is outside of calendar interval for calendar '%s'.",
                                                                 TimeFormatUtil.formatTime(time), getCalendarCode()));
    }

    /**
     * Selects the message used by throwTimeIntervalSearchException; NONE produces no exception.
     */
    private enum TimeIntervalSearchErrorCode {
        NONE,
        NOT_WORKING_DAY,
        OUT_OF_CURRENT_DAY_RANGE,
        OUT_OF_PREVIOUS_DAY_RANGE,
        OUT_OF_NEXT_DAY_RANGE,
        BETWEEN_TRADING_SESSION
    }

    /**
     * Throws IllegalArgumentException for every code except NONE, for which it returns normally;
     * the calls in this class pass other codes, and the code after each call relies on the throw.
     */
    private void throwTimeIntervalSearchException(TimeIntervalSearchErrorCode errorCode, long timeMilli) {
        Instant time = Instant.ofEpochMilli(timeMilli);
        if (errorCode == TimeIntervalSearchErrorCode.NOT_WORKING_DAY) {
            throw new IllegalArgumentException(String.format("Cannot find TradingSession for %s. Trading day was not found.",
                                                                     TimeFormatUtil.formatTime(time)));
        } else if (errorCode == TimeIntervalSearchErrorCode.OUT_OF_CURRENT_DAY_RANGE) {
            throw new IllegalArgumentException(String.format("Cannot find TradingSession for %s. Out of current day range.",
                                                                     TimeFormatUtil.formatTime(time)));
        } else if (errorCode == TimeIntervalSearchErrorCode.OUT_OF_PREVIOUS_DAY_RANGE) {
            throw new IllegalArgumentException(String.format("Cannot find TradingSession for %s. Out of previous day range.",
                                                                     TimeFormatUtil.formatTime(time)));
        } else if (errorCode == TimeIntervalSearchErrorCode.OUT_OF_NEXT_DAY_RANGE) {
            throw new IllegalArgumentException(String.format("Cannot find TradingSession for %s. Out of next day range.",
                                                                     TimeFormatUtil.formatTime(time)));
        } else if (errorCode == TimeIntervalSearchErrorCode.BETWEEN_TRADING_SESSION) {
            throw new IllegalArgumentException(String.format("Cannot find TradingSession for %s. Time does not belong to any of trading sessions.",
                                                                     TimeFormatUtil.formatTime(time)));
        }
    }

    /**
     * Start of the date in UTC as epoch milliseconds; epoch day 1 gives 86,400,000.
     */
    static long convertLocalDateToMilli(LocalDate localDate) {
        return localDate.atStartOfDay(UtcZoneId).toInstant().toEpochMilli();
    }

    static LocalDate convertLocalDateFromMilli(long dateMilli) {
        // Any millisecond value within a UTC date maps back to that date, so it inverts
        // convertLocalDateToMilli.
        return Instant.ofEpochMilli(dateMilli).atZone(UtcZoneId).toLocalDate();
    }
}
