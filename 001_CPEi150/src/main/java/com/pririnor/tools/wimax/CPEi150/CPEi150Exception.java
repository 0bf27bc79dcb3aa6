/*
 * Checked exception for CPEi150 failures, carrying a message or a cause.
 */
package com.pririnor.tools.wimax.CPEi150;

public class CPEi150Exception extends Exception {
	public CPEi150Exception(Exception e) {
		super(e);
	}
	public CPEi150Exception(String message) {
		super(message);
	}
}
