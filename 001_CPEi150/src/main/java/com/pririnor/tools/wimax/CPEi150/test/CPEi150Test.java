/*
 * Command-line check of the poller: only if the login test succeeds does it register itself, start
 * polling with a 50 ms pause, and print each round's metrics map.
 */
package com.pririnor.tools.wimax.CPEi150.test;

import com.pririnor.tools.wimax.CPEi150.CPEi150;
import com.pririnor.tools.wimax.CPEi150.event.CPEi150EventListener;
import com.pririnor.tools.wimax.CPEi150.event.CPEi150StatsEvent;

public class CPEi150Test implements CPEi150EventListener {

	public CPEi150Test() {
		CPEi150 cpe = new CPEi150();
		try {
			if(cpe.isAvailable()) {
				cpe.addCPEi150Listener(this);
				// main returns after this, but the non-daemon polling thread keeps the program
				// running.
				cpe.start(50);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new CPEi150Test();
	}

	public void eventOccurred(CPEi150StatsEvent cpei150StatsEvent) {
		System.out.println(cpei150StatsEvent.getMetrics().toString());
	}
}
