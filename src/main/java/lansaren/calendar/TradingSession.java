/*
 * Immutable time interval stored as start and end epoch milliseconds, with Instant and Duration
 * views computed from those longs on each call. All constructors reach the long-based one, whose
 * check allows start equal to end, giving a zero-length session, but rejects start after end.
 * Equality and hashing use both bounds.
 */
package lansaren.calendar;

import java.time.Duration;
import java.time.Instant;

/**
 * TradingSession of {@link TradingSession#getStart()} and {@link TradingSession#getEnd()}.
 *
 */
public class TradingSession {
    /**
     * Start of {@link TradingSession}.
     */
    private final long startMilli;
    /**
     * End of {@link TradingSession}.
     */
    private final long endMilli;

    /**
     * Instant.toEpochMilli drops sub-millisecond precision and throws ArithmeticException when the
     * instant lies outside the long millisecond range.
     */
    public TradingSession(Instant start, Instant end) {
        this(start.toEpochMilli(), end.toEpochMilli());
    }

    public TradingSession(long startMilli, long endMilli) throws IllegalArgumentException {
        validateSession(startMilli, endMilli);

        this.startMilli = startMilli;
        this.endMilli = endMilli;
    }

    /**
     * Copies the bounds and runs the validation again.
     */
    public TradingSession(TradingSession tradingSession) {
        this(tradingSession.startMilli, tradingSession.endMilli);
    }

    private static void validateSession(long start, long end) {
        if(start > end)
            throw new IllegalArgumentException("Session startMilli '" + start + "' is smaller that session endMilli '" + end + "'.");
    }

    public long getStartMilli() {
        return startMilli;
    }

    public long getEndMilli() {
        return endMilli;
    }

    public Instant getStart() {
        return Instant.ofEpochMilli(getStartMilli());
    }

    public Instant getEnd() {
        return Instant.ofEpochMilli(getEndMilli());
    }

    /**
     * E.g. 09:00 to 17:30 on the same day gives 8.5 h, that is 30,600,000 ms.
     */
    public long getSessionDurationMillis() {
        return (endMilli - startMilli);
    }

    public Duration getSessionDuration() {
        return Duration.ofMillis(getSessionDurationMillis());
    }

    @Override
    public String toString() {
        return String.format("%s - %s", TimeFormatUtil.formatTime(getStart()), TimeFormatUtil.formatTime(getEnd()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TradingSession session = (TradingSession) o;

        if (startMilli != session.startMilli) return false;
        return endMilli == session.endMilli;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(startMilli);
        result = 31 * result + Long.hashCode(endMilli);
        return result;
    }
}
