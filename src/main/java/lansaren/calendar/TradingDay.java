/*
 * Represents one trading day as a date held in epoch milliseconds plus an ordered list of trading
 * sessions. Every constructor funnels into the long-and-list one, which checks the sessions before
 * copying them, so the LocalDate and single-session forms are only conversions. Because
 * neighbouring sessions must not overlap, the first session carries the day's earliest start and
 * the last carries its latest end, which the session start and end getters rely on.
 */
package lansaren.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TradingDay class holds date {@link TradingDay#getDate} and 
 * List of trading sessions {@link TradingDay#getSessions}.
 *
 */
public class TradingDay {

    /**
     * Date of trading day.
     */
    private final long                      dateMilli;
    /**
     * {@link TradingSession} collection for day.
     */
    private final List<TradingSession>      sessions;

    /**
     * Wraps the one session in a single-element list; with one element only the emptiness check
     * applies.
     */
    public TradingDay(LocalDate date, TradingSession session) throws IllegalArgumentException {
        this(date, Arrays.asList(session));
    }

    public TradingDay(LocalDate date, List<TradingSession> sessions) throws IllegalArgumentException {
        this(TradingCalendar.convertLocalDateToMilli(date), sessions);
    }

    public TradingDay(long dateMilli, TradingSession session) throws IllegalArgumentException {
        this(dateMilli, Arrays.asList(session));
    }

    /**
     * Validates before assigning, then copies into a new ArrayList, so later changes to the
     * caller's list do not reach this day.
     */
    public TradingDay(long dateMilli, List<TradingSession> sessions) throws IllegalArgumentException {
        validateSessions(sessions);

        this.dateMilli = dateMilli;
        this.sessions = new ArrayList<>(sessions);
    }

    /**
     * Rejects an empty list, and a null list fails here with NullPointerException. Comparing each
     * session only with its predecessor is enough because a session's start never exceeds its end:
     * prev.end <= next.start also gives prev.start <= next.start, so the list must be ascending.
     * Touching sessions pass, e.g. 09:00-12:00 then 12:00-17:00, while 09:00-13:00 then
     * 12:00-17:00 throws.
     */
    private static void validateSessions(List<TradingSession> sessions) throws IllegalArgumentException {
        if(sessions.isEmpty())
            throw new IllegalArgumentException("Session collection is empty");

        for(int i = 1; i < sessions.size(); i++) {
            if(sessions.get(i - 1).getEnd().isAfter(sessions.get(i).getStart())) {
                throw new IllegalArgumentException(String.format("Trading sessions '%s' and '%s' are intersected.",
                        sessions.get(i - 1).toString(), sessions.get(i).toString()));
            }
        }
    }

    public long getDateMilli() {
        return dateMilli;
    }

    public LocalDate getDate() {
        return TradingCalendar.convertLocalDateFromMilli(dateMilli);
    }

    public List<TradingSession> getSessions() {
        return sessions;
    }

    public Instant getSessionStart() throws IllegalStateException {
        return Instant.ofEpochMilli(getSessionStartMilli());
    }

    public Instant getSessionEnd() throws IllegalStateException {
        return Instant.ofEpochMilli(getSessionEndMilli());
    }

    public long getSessionStartMilli() throws IllegalStateException {
        if(sessions.size() == 0)
            throw new IllegalStateException(String.format("No trading intervals for date '%s'", getDate().toString()));

        return sessions.get(0).getStartMilli();
    }

    /**
     * The last session's end, which the ordering check makes the day's latest moment.
     */
    public long getSessionEndMilli() throws IllegalStateException {
        if(sessions.size() == 0)
            throw new IllegalStateException(String.format("No trading intervals for date '%s'", getDate().toString()));

        return sessions.get(sessions.size() - 1).getEndMilli();
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", TimeFormatUtil.formatTime(getDate()), sessions.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TradingDay day = (TradingDay) o;

        if (dateMilli != day.dateMilli) return false;
        return sessions != null ? sessions.equals(day.sessions) : day.sessions == null;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(dateMilli);
        result = 31 * result + (sessions != null ? sessions.hashCode() : 0);
        return result;
    }
}
