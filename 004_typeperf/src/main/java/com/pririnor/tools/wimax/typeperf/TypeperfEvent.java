package com.pririnor.tools.wimax.typeperf;

import java.util.EventObject;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Representation of the event for typeperf.  When a new metric is received from the typeperf thread
 * a TypeperfEvent is fired and received by all the TypeperfEventListeners that are registered with 
 * the Typeperf.
 */
public class TypeperfEvent extends EventObject {

	//the log
	private Log log = LogFactory.getLog(TypeperfEvent.class);
	
	//A map of key/value pairs for the metrics.  Key are the typeperf metrics.  Values are their returned values.
	private Hashtable<String, String> metrics;

	/**
	 * Constructor for a TypeperfEvent
	 * @param source
	 * @param values
	 */
	public TypeperfEvent(Object source, Hashtable values) {
		// Keeps the caller's table itself, so later changes to it show through getMetrics().
		super(source);
		metrics = values;
	}

	/**
	 * @return the metrics
	 */
	public Hashtable getMetrics() {
		// Keys are counter names after the last backslash; values are the raw strings from the
		// typeperf output.
		return metrics;
	}

	/**
	 * @param metrics the metrics to set
	 */
	public void setMetrics(Hashtable metrics) {
		this.metrics = metrics;
	}
}
