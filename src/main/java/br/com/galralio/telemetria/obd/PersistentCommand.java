/*
 * Caches the first response of each command subclass in static maps keyed by simple class name.
 * After readResult stores the raw text and a copy of the buffer, later run calls on any instance
 * of that class skip the stream exchange and go straight to performCalculations. The reset method
 * empties the cache, and knows tells whether a class has an entry.
 */
package br.com.galralio.telemetria.obd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class PersistentCommand extends ObdCommand {

    private static Map<String, String> knownValues = new HashMap<String, String>();
    private static Map<String, ArrayList<Integer>> knownBuffers = new HashMap<String, ArrayList<Integer>>();

    public PersistentCommand(String command) {
        super(command);
    }

    public PersistentCommand(ObdCommand other) {
        this(other.cmd);
    }

    public static void reset() {
        knownValues = new HashMap<String, String>();
        knownBuffers = new HashMap<String, ArrayList<Integer>>();
    }

    public static boolean knows(Class<?> cls) {
        // Two classes with the same simple name share one cache entry.
        String name = cls.getSimpleName();
        return knownValues.containsKey(name);
    }

    @Override
    protected void readResult(InputStream in) throws IOException {
        super.readResult(in);
        String name = getClass().getSimpleName();
        knownValues.put(name, rawData);
        // The buffer is copied so that later changes to this command's buffer leave the cached
        // list unchanged.
        knownBuffers.put(name, new ArrayList<> (buffer));
    }

    @Override
    public void run(InputStream in, OutputStream out)
            throws IOException, InterruptedException {
        String name = getClass().getSimpleName();
        if (knownValues.containsKey(name)) {
            rawData = knownValues.get(name);
            // This buffer now shares the cached list rather than a copy of it.
            buffer = knownBuffers.get(name);
            performCalculations();
        } else {
            super.run(in, out);
        }
    }
}
