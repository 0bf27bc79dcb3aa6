/*
 * Console harness that registers itself as a listener, starts Swin2 with its default location and
 * interval, lets it run two minutes, then stops it. Each event prints a time-stamped header
 * followed by every metric as key=value.
 */
package com.pririnor.tools.wimax.swin2.test;

import com.pririnor.tools.wimax.swin2.Swin2;
import com.pririnor.tools.wimax.swin2.event.Swin2Event;
import com.pririnor.tools.wimax.swin2.event.Swin2EventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Swin2Test implements Swin2EventListener {

	private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	
	public void eventOccurred(Swin2Event swin2Event) {
		System.out.println(format.format(new Date()) + "================Swin2 Event================");
		
		// Keys come out in Hashtable enumeration order, not the order swin2 printed them.
		Enumeration<String> enumer = swin2Event.getMetrics().keys();
		while ( enumer.hasMoreElements() ) 
		{
			String key = enumer.nextElement();
			String value = swin2Event.getMetrics().get(key);
			System.out.println(key + "=" + value);
		}
	}

	public static void main(String args[])
	{
		try
		{              
		  Swin2Test            test = new Swin2Test();
			Swin2                     swin2 = new Swin2();
			
			System.out.println("Started.");
			
			swin2.addSwin2Listener(test);
			swin2.start();
			
			// Events arrive on the polling thread during this two-minute wait.
			Thread.sleep(120000);
			
			swin2.stop();
			
			System.out.println("Stopped.");
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}		
}
