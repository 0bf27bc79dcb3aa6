/*
 * Marks a metrics table as one completed baseband statistics block.
 */
package com.pririnor.tools.wimax.bcs200.event;

import java.util.Hashtable;

public class BasebandStatEvent extends BCS200Event {

    public BasebandStatEvent(Object source, Hashtable<String, String> metrics) {
        super(source, metrics);
    }
}
