/*
 * Registers a BCS200Service on the platform MBean server and drives it only through attributes and
 * operations looked up by name. It sets the polling interval before start and waits until the
 * Metrics table holds a key from each event kind. It then checks getMetricValue against that
 * table.
 */
package com.pririnor.tools.wimax.bcs200.mbean;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Drives BCS200Service over the platform MBean server, as its host would, against the bcs200
 * stand-in.
 */
public class BCS200ServiceTests {

    @Test
    @SuppressWarnings("unchecked")
    public void gathersMetricsOfEveryEventKindOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pririnor.tools.wimax:type=BCS200Service");
        server.registerMBean(new BCS200Service(), name);
        try {
            server.setAttribute(name, new Attribute("PollingInterval", 500));
            server.invoke(name, "start", null, null);
            // The table is read once and then checked again and again, so the loop ends early only
            // if the service keeps filling this same table.
            Hashtable<String, String> metrics = (Hashtable<String, String>) server.getAttribute(name, "Metrics");
            long deadline = System.currentTimeMillis() + 20000;
            while (!(metrics.containsKey("NETENTRY STATUS") && metrics.containsKey("RSSI") && metrics.containsKey("Time"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(metrics.toString(), metrics.containsKey("NETENTRY STATUS") && metrics.containsKey("RSSI")
                    && metrics.containsKey("Time"));
            // The signature names String so the server picks the one-argument getMetricValue.
            assertEquals(metrics.get("NETENTRY STATUS"), server.invoke(name, "getMetricValue",
                    new Object[] { "NETENTRY STATUS" }, new String[] { String.class.getName() }));
            server.invoke(name, "stop", null, null);
        } finally {
            // Unregistering in finally frees the name even after a failure, so a later
            // registration in the same JVM does not find it taken.
            server.unregisterMBean(name);
        }
    }
}
