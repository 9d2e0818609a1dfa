// In-memory stand-in for the Timebase client API, not the client itself.
package lansaren.qsrv.hf.tickdb.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * Database of streams, held in memory by name.
 */
public class DXTickDB {

    private final Map<String, DXTickStream> streams = new HashMap<>();

    /**
     * @return Stream of that name, or null when there is none
     */
    public DXTickStream getStream(String name) {
        return streams.get(name);
    }

    /**
     * Adds an empty stream of that name, replacing any stream of the same name.
     */
    public DXTickStream createStream(String name) {
        DXTickStream stream = new DXTickStream(name);
        streams.put(name, stream);
        return stream;
    }
}
