// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stream of messages of many symbols, kept in memory in the order sent.
 */
public class DXTickStream {

    private final String name;
    private final List<InstrumentMessage> messages = new ArrayList<>();

    DXTickStream(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the message in the stream.
     */
    public void send(InstrumentMessage message) {
        messages.add(message);
    }

    /**
     * @return First and last timestamps of the messages of these symbols, or null when there is none
     */
    public long[] getTimeRange(InstrumentIdentity... ids) {
        long[] range = null;
        for (InstrumentMessage message : messages) {
            if (matches(message, null, ids)) {
                long time = message.getTimeStampMs();
                range = range == null ? new long[] {time, time}
                                      : new long[] {Math.min(range[0], time), Math.max(range[1], time)};
            }
        }
        return range;
    }

    /**
     * Opens a cursor over the messages of these symbols at or after time, in timestamp order and,
     * at equal times, in the order sent.
     *
     * @param types Class names of the messages to read; null reads all types
     */
    public TickCursor select(long time, SelectionOptions options, String[] types, InstrumentIdentity... ids) {
        List<InstrumentMessage> selected = new ArrayList<>();
        for (InstrumentMessage message : messages) {
            if (message.getTimeStampMs() >= time && matches(message, types, ids))
                selected.add(message);
        }
        selected.sort(Comparator.comparingLong(InstrumentMessage::getTimeStampMs));
        return new TickCursor(selected);
    }

    private static boolean matches(InstrumentMessage message, String[] types, InstrumentIdentity[] ids) {
        if (types != null && !Arrays.asList(types).contains(message.getClass().getName()))
            return false;
        for (InstrumentIdentity id : ids) {
            if (id.getInstrumentType() == message.getInstrumentType()
                && id.getSymbol().toString().contentEquals(message.getSymbol()))
                return true;
        }
        return false;
    }
}
