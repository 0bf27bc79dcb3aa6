/*
 * Event subtype built from a source alone, with no metrics table.
 */
package com.pririnor.tools.wimax.bcs200.event;

public class DeviceUnloadedEvent extends BCS200Event {
    public DeviceUnloadedEvent(Object source) {
        super(source);
    }
}
