// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.pub;

/**
 * Identifies an instrument by its symbol and type.
 */
public interface InstrumentIdentity {

    /**
     * @return Symbol of the instrument
     */
    CharSequence getSymbol();

    /**
     * @return Type of the instrument
     */
    InstrumentType getInstrumentType();
}
