package com.pririnor.tools.wimax.bcs200.mbean;

import com.pririnor.tools.wimax.bcs200.BCS200;
import com.pririnor.tools.wimax.bcs200.event.BCS200Event;
import com.pririnor.tools.wimax.bcs200.event.BCS200EventListener;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Management bean that runs BCS200 with MAC polling on and keeps the latest value of every metric
 * seen.
 */
public class BCS200Service implements BCS200ServiceMBean, BCS200EventListener {

    private Log log = LogFactory.getLog(BCS200Service.class);
    private int pollingInterval = 2000;
    private BCS200 bcs200 = null;
    /**
     * Merged from all event types, so a key keeps its last value until a newer event replaces it;
     * entries are never removed.
     */
    private Hashtable<String, String> currentMetrics = new Hashtable<String, String>();

    public int getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Only takes effect at the next start().
     */
    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    /**
     * Returns the metrics gathered, keyed by metric name. The names are the
     * keys accepted by the getMetricValue(String metricName) method.
     */
    public Hashtable<String, String> getMetrics() {
        // Returns the live table, which the polling thread keeps updating.
        return currentMetrics;
    }

    /**
     * Returns the value for the specific metric. The name of the metric is a
     * key of the table returned by getMetrics() method
     */
    public String getMetricValue(String name) {
        return currentMetrics.get(name);
    }

    /**
     * Starts polling for metrics.
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        // A new BCS200 per start; calling stop() before start() throws a NullPointerException.
        bcs200 = new BCS200();
        log.info("Started.");
        bcs200.addBcs200Listener(this);
        bcs200.start(pollingInterval, true);
    }

    /**
     * Stops polling for metrics and destroys the bcs200 process.
     */
    public void stop() {
        bcs200.stop();
        log.info("Stopped.");
    }

    public void eventOccurred(BCS200Event bcs200Event) {
        currentMetrics.putAll(bcs200Event.getMetrics());
    }
}
