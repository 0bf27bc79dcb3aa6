/*
 * Standard JMX MBean interface for BCS200Service: the getters and setter become attributes, and
 * getMetricValue, start and stop become operations.
 */
package com.pririnor.tools.wimax.bcs200.mbean;

import java.util.Hashtable;

public interface BCS200ServiceMBean {

    public Hashtable<String, String> getMetrics();

    public String getMetricValue(String name);

    public void start() throws Exception;

    public void stop();

    public int getPollingInterval();

    public void setPollingInterval(int pollingInterval);

}
