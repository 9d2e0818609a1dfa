// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.pub;

/**
 * Kind of instrument that a symbol names.
 */
public enum InstrumentType {

    /// Instrument of a user-defined kind, such as a calendar.
    CUSTOM
}
