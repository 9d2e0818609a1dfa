// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.tickdb.pub;

/**
 * Options of a stream selection; the stand-in has none.
 */
public class SelectionOptions {
}
