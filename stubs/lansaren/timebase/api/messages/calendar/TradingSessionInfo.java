// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.timebase.api.messages.calendar;

/**
 * One trading session and the trade date it belongs to, all in epoch milliseconds.
 */
public class TradingSessionInfo {

    private long tradeDate;
    private long startTime;
    private long endTime;

    /**
     * @return Trade date as its UTC midnight in epoch milliseconds
     */
    public long getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(long tradeDate) {
        this.tradeDate = tradeDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
