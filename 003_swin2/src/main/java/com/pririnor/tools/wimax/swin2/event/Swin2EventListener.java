/*
 * Callback that receives each completed block of Swin2 readings.
 */
package com.pririnor.tools.wimax.swin2.event;

public interface Swin2EventListener
{
  public void eventOccurred ( Swin2Event event );
}
