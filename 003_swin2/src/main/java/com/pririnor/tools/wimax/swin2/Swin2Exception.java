/*
 * Checked exception for Swin2 failures, built from a message or cause.
 */
package com.pririnor.tools.wimax.swin2;

public class Swin2Exception extends Exception
{

  public Swin2Exception ( Exception e )
  {
    super(e);
  }
  
  public Swin2Exception ( String message )
  {
    super ( message );
  }
}
