// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.timebase.api.messages.calendar;

import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries trading sessions of a calendar.
 */
public class CalendarDateMessage extends InstrumentMessage {

    private List<TradingSessionInfo> sessions = new ArrayList<>();

    public List<TradingSessionInfo> getSessions() {
        return sessions;
    }

    public void setSessions(List<TradingSessionInfo> sessions) {
        this.sessions = sessions;
    }
}
