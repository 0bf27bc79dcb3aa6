package com.pririnor.tools.wimax.bcs200.event;

import java.util.EventObject;
import java.util.Hashtable;

/**
 * Fired by BCS200 for each parsed block of the tool's output, holding its metrics as name to value.
 */
public class BCS200Event extends EventObject {

    private Hashtable<String, String> metrics;

    public BCS200Event(Object source, Hashtable<String, String> metrics) {
        super(source);
        // Kept by reference, so a table the caller changes after firing changes here too.
        this.metrics = metrics;
    }

    /**
     * An event without metrics holds an empty table.
     */
    public BCS200Event(Object source) {
        this(source, new Hashtable<String, String>());
    }

    public Hashtable<String, String> getMetrics() {
        return metrics;
    }
}
