// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.pub;

/**
 * Fixed symbol and type of an instrument.
 */
public class ConstantInstrumentKey implements InstrumentIdentity {

    private final InstrumentType instrumentType;
    private final String symbol;

    public ConstantInstrumentKey(InstrumentType instrumentType, String symbol) {
        this.instrumentType = instrumentType;
        this.symbol = symbol;
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }
}
