/*
 * Starts BCS200 with a listener that records every event and waits for three kinds: a plain
 * BCS200Event, a BasebandStatEvent and a MacMsgEvent. It then checks that a second start is
 * refused and checks the format of a key value from each kind. Finally it checks that stop ends
 * the events.
 */
package com.pririnor.tools.wimax.bcs200;

import static org.junit.Assert.*;

import com.pririnor.tools.wimax.bcs200.event.BCS200Event;
import com.pririnor.tools.wimax.bcs200.event.BCS200EventListener;
import com.pririnor.tools.wimax.bcs200.event.BasebandStatEvent;
import com.pririnor.tools.wimax.bcs200.event.MacMsgEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Runs BCS200 against the bcs200 stand-in, which the build puts first on PATH.
 */
public class BCS200PollingTests {

    /**
     * A copy-on-write list lets the listener add events from its own thread while the test thread
     * iterates over a snapshot, with no ConcurrentModificationException.
     */
    private final List<BCS200Event> events = new CopyOnWriteArrayList<BCS200Event>();

    private BCS200Event first(Class<?> kind) {
        for (BCS200Event event : events) {
            // The class must match exactly. This way first(BCS200Event.class) skips the subclass
            // events and finds only a plain one.
            if (event.getClass() == kind) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void firesNetworkEntryBasebandAndMacEventsUntilStopped() throws Exception {
        BCS200 bcs200 = new BCS200();
        bcs200.addBcs200Listener(new BCS200EventListener() {
            public void eventOccurred(BCS200Event bcs200Event) {
                events.add(bcs200Event);
            }
        });
        bcs200.start(500, true);
        long deadline = System.currentTimeMillis() + 20000;
        // The wait ends once all three kinds have been seen, or after 20 seconds.
        while ((first(BCS200Event.class) == null || first(BasebandStatEvent.class) == null
                || first(MacMsgEvent.class) == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        try {
            bcs200.start(500, true);
            fail("a second start while running should throw");
        } catch (BCS200Exception expected) {
        }

        String entry = first(BCS200Event.class).getMetrics().get("NETENTRY STATUS");
        // The entry status must be one or more uppercase words joined by single spaces.
        assertTrue(entry, entry.matches("[A-Z]+( [A-Z]+)*"));

        Map<String, String> baseband = first(BasebandStatEvent.class).getMetrics();
        assertTrue(baseband.get("RSSI").matches("-\\d+dBm"));
        assertEquals("12", baseband.get("Preamble Index"));
        assertTrue(baseband.get("Frame Number").matches("\\d+"));

        Map<String, String> mac = first(MacMsgEvent.class).getMetrics();
        assertTrue(mac.get("Time").matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(mac.get("Length").matches("\\d+ bytes"));

        bcs200.stop();
        // Three seconds lets any block already being read arrive. The count must then hold for two
        // more seconds.
        Thread.sleep(3000);
        int seen = events.size();
        Thread.sleep(2000);
        assertEquals(seen, events.size());
    }
}
