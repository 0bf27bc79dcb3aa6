package com.pririnor.tools.wimax.CPEi150.event;

import java.util.EventObject;
import java.util.Hashtable;

/**
 * Fired by CPEi150 for each round of statistics, holding them as name to value.
 */
public class CPEi150StatsEvent extends EventObject {

	private Hashtable<String, String> metrics;

	public CPEi150StatsEvent(Object source, Hashtable<String, String> metrics) {
		super(source);
		// The table is stored as passed, not copied, so changes the caller makes to it later show
		// through here.
		this.metrics = metrics;
	}

	public Hashtable<String, String> getMetrics() {
		return metrics;
	}
}
