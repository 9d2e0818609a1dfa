// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.Iterator;
import java.util.List;

/**
 * Reads selected messages one at a time, in the order given.
 */
public class TickCursor implements AutoCloseable {

    private final Iterator<InstrumentMessage> messages;
    private InstrumentMessage message;

    TickCursor(List<InstrumentMessage> messages) {
        this.messages = messages.iterator();
    }

    /**
     * Moves to the next message.
     *
     * @return false when there is no more message
     */
    public boolean next() {
        message = messages.hasNext() ? messages.next() : null;
        return message != null;
    }

    /**
     * @return Message that the last {@link #next()} moved to
     */
    public InstrumentMessage getMessage() {
        return message;
    }

    /**
     * Releases the cursor; it throws no checked exception.
     */
    @Override
    public void close() {
        message = null;
    }
}
