/*
 * Watches the counters of the device named by the typeperf.device system property, prints each
 * event's name=value pairs, and stops after ten seconds.
 */
package com.pririnor.tools.wimax.typeperf.test;

import com.pririnor.tools.wimax.typeperf.Typeperf;
import com.pririnor.tools.wimax.typeperf.TypeperfEvent;
import com.pririnor.tools.wimax.typeperf.TypeperfEventListener;

import java.util.Enumeration;

/**
 * Manual test for the Typeperf class: prints every received event for a few seconds
 */
public class TypeperfTest implements TypeperfEventListener {

	public void eventOccurred(TypeperfEvent typeperfEvent) {
		System.out.println("================Typeperf Event================");
		Enumeration<String> enumer = typeperfEvent.getMetrics().keys();
		while (enumer.hasMoreElements()) {
			String key = enumer.nextElement();
			// Keys are the text after the last backslash of each counter path.
			String value = (String) typeperfEvent.getMetrics().get(key);
			System.out.println(key + "=" + value);
		}
	}

	public static void main(String[] args) {
		try {

			TypeperfTest test = new TypeperfTest();
			// Only counters whose typeperf -qx line contains this name are polled.
			Typeperf typeperf = new Typeperf(System.getProperty("typeperf.device", "PRO_Wireless 3945ABG Network Connection"));
			System.out.println("Started.");
			typeperf.addTypeperfListener(test);
			typeperf.start();

			// Events print from the polling thread while main sleeps; stop then kills every
			// typeperf.exe process.
			Thread.sleep(10000);
			typeperf.stop();
			System.out.println("Stopped.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
