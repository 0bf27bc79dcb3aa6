/*
 * Callback that BCS200 calls on its polling thread for each event.
 */
package com.pririnor.tools.wimax.bcs200.event;

public interface BCS200EventListener {
    public void eventOccurred(BCS200Event bcs200Event);
}
