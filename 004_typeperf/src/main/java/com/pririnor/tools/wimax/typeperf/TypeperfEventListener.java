package com.pririnor.tools.wimax.typeperf;

/**
 * A listener interface for receiving TypeperfEvent objects.  A class that is interested in processing 
 * a TypeperfEvent creates a class that implements this interface, and then registereing that
 * object with the Typeperf using the Typeperf.addTypeperfListener method.
 * */
public interface TypeperfEventListener {
	/**
	 * Called on the polling thread for each parsed line; an exception thrown here is logged and
	 * drops that line.
	 */
	public void eventOccurred(TypeperfEvent typeperfEvent);
}
