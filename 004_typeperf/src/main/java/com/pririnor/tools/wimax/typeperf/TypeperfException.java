package com.pririnor.tools.wimax.typeperf;

/**
 * An Exception class for the Typeperf, generally to indicate problems with
 * context collection or problems parsing the response from the command line
 * interface.
 */
public class TypeperfException extends Exception {

	/**
	 * Wraps a failure from running or reading the typeperf command.
	 */
	public TypeperfException(Exception e) {
		super(e);
	}

	/**
	 * Used for state errors, such as starting while already running.
	 */
	public TypeperfException(String message) {
		super(message);
	}
}
