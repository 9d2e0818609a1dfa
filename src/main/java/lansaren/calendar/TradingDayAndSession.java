/*
 * Pairs a trading day with one of its sessions and prints the session's start and end, followed by
 * the day's date in parentheses; any pairing, including null values, is stored as given, though
 * toString needs both.
 */
package lansaren.calendar;

public class TradingDayAndSession {

    private final TradingDay tradingDay;
    private final TradingSession tradingSession;

    public TradingDayAndSession(TradingDay tradingDay, TradingSession tradingSession) {
        this.tradingDay = tradingDay;
        this.tradingSession = tradingSession;
    }

    public TradingDay getTradingDay() {
        return tradingDay;
    }

    public TradingSession getTradingSession() {
        return tradingSession;
    }

    @Override
    public String toString() {
        return String.format(
                "%s - %s (%s)",
                TimeFormatUtil.formatTime(tradingSession.getStart()),
                TimeFormatUtil.formatTime(tradingSession.getEnd()),
                TimeFormatUtil.formatTime(tradingDay.getDate()));
    }
}
