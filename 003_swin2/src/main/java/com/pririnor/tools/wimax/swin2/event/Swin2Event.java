package com.pririnor.tools.wimax.swin2.event;

import java.util.EventObject;
import java.util.Hashtable;

/**
 * Fired by Swin2 for each completed block of readings, holding them as name to value.
 */
public class Swin2Event extends EventObject
{
  private Hashtable<String,String> metrics;
  
  public Swin2Event ( Object source, Hashtable<String,String> metrics )
  {
    super(source);
    // Held as passed, not copied. A listener that keeps a block after the call should copy it.
    this.metrics = metrics;
  }
  
  public Hashtable<String,String> getMetrics ()
  {
    return metrics;
  }
}
