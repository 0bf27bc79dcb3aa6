/*
 * Builds Typeperf for the interface lo and checks that its counter list names the four receive and
 * send counters for that interface. It then starts polling, waits up to 20 seconds for a first
 * row, and checks that each counter value there parses as a non-negative number. Finally it checks
 * that stop ends the rows and that an unknown device yields an empty counter list.
 */
package com.pririnor.tools.wimax.typeperf;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Runs Typeperf against the typeperf stand-in, which the build puts first on PATH, for the loopback
 * interface.
 */
public class TypeperfPollingTests {

	@Test
	public void pollsLoopbackCountersUntilStopped() throws Exception {
		Typeperf typeperf = new Typeperf("lo");
		// containsAll allows the list to hold further counters beyond these four.
		assertTrue(Arrays.asList(typeperf.getCounters()).containsAll(Arrays.asList(
				"\\Network Interface(lo)\\Bytes Received/sec", "\\Network Interface(lo)\\Packets Received/sec",
				"\\Network Interface(lo)\\Bytes Sent/sec", "\\Network Interface(lo)\\Packets Sent/sec")));

		final List<Map<String, String>> rows = new CopyOnWriteArrayList<Map<String, String>>();
		typeperf.addTypeperfListener(new TypeperfEventListener() {
			@SuppressWarnings("unchecked")
			public void eventOccurred(TypeperfEvent typeperfEvent) {
				rows.add(new Hashtable<String, String>(typeperfEvent.getMetrics()));
			}
		});
		typeperf.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(rows.isEmpty());
		Map<String, String> row = rows.get(0);
		// Row keys are the short counter names, without the interface path that getCounters
		// includes.
		for (String counter : new String[] { "Bytes Received/sec", "Packets Received/sec", "Bytes Sent/sec", "Packets Sent/sec" }) {
			assertTrue(counter, Double.parseDouble(row.get(counter)) >= 0);
		}

		typeperf.stop();
		// A row already in flight may land during the first pause. None may land during the
		// second.
		Thread.sleep(2000);
		int seen = rows.size();
		Thread.sleep(1500);
		assertEquals(seen, rows.size());
	}

	@Test
	public void unknownDeviceHasNoCounters() throws Exception {
		// An unknown device name must give a zero-length array.
		assertEquals(0, new Typeperf("no such device").getCounters().length);
	}
}
