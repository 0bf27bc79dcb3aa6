/*
 * Callback that receives each polling round's statistics event from CPEi150.
 */
package com.pririnor.tools.wimax.CPEi150.event;

public interface CPEi150EventListener {
	public void eventOccurred(CPEi150StatsEvent cpei150StatsEvent);
}
