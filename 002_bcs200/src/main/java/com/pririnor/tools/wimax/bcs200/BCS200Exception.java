/*
 * Checked exception thrown by BCS200.start() when polling is already running.
 */
package com.pririnor.tools.wimax.bcs200;

public class BCS200Exception extends Exception {

    public BCS200Exception(Exception e) {
        super(e);
    }

    public BCS200Exception(String message) {
        super(message);
    }

}
