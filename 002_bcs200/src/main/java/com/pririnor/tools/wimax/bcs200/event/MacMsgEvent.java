/*
 * Marks a metrics table as one MAC message block with a Time entry.
 */
package com.pririnor.tools.wimax.bcs200.event;

import java.util.Hashtable;

public class MacMsgEvent extends BCS200Event {

    public MacMsgEvent(Object source, Hashtable<String, String> metrics) {
        super(source, metrics);
    }

}
