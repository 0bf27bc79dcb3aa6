/*
 * Command-line check that polls with a 2000 ms interval and MAC messages on, prints every event's
 * metrics, and stops after 300000 ms, which is five minutes.
 */
package com.pririnor.tools.wimax.bcs200.test;

import com.pririnor.tools.wimax.bcs200.BCS200;
import com.pririnor.tools.wimax.bcs200.event.BCS200Event;
import com.pririnor.tools.wimax.bcs200.event.BCS200EventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class BCS200Test implements BCS200EventListener {

    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

    /**
     * Runs on the polling thread. Keys come in Hashtable enumeration order, which need not match
     * the order they were parsed.
     */
    public void eventOccurred(BCS200Event bcs200Event) {
        System.out.println(format.format(new Date()) + "================BCS200 Event================");
        Enumeration<String> enumer = bcs200Event.getMetrics().keys();
        while (enumer.hasMoreElements()) {
            String key = enumer.nextElement();
            String value = bcs200Event.getMetrics().get(key);
            System.out.println(key + "=" + value);
        }
    }

    public static void main(String[] args) {
        try {
            BCS200Test test = new BCS200Test();
            BCS200 bcs200 = new BCS200();
            System.out.println("Started.");
            bcs200.addBcs200Listener(test);
            bcs200.start(2000, true);
            // The main thread only sleeps here; all printing happens on the polling thread until
            // stop() is called.
            Thread.sleep(300000);
            bcs200.stop();
            System.out.println("Stopped.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
