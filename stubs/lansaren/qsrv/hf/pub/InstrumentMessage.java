// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.pub;

/**
 * Message of one instrument at one time, the unit that a stream stores.
 */
public class InstrumentMessage implements InstrumentIdentity {

    private CharSequence symbol;
    private InstrumentType instrumentType;
    private long timeStampMs;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    /**
     * @return Time of the message in epoch milliseconds
     */
    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(long timeStampMs) {
        this.timeStampMs = timeStampMs;
    }

    @Override
    public String toString() {
        return String.format("%s %s @%d", getClass().getSimpleName(), symbol, timeStampMs);
    }
}
