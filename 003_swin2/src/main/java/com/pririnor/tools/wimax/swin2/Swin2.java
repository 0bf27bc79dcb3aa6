/*
 * Runs an external swin2.exe from a configurable folder and reads its console output on a
 * background thread, turning "key: value" lines into a shared table that registered listeners
 * receive after each block of readings. start() sets a volatile run flag and spawns PollingThread,
 * which launches the process, sends it an "slog" command with the polling interval, then parses
 * lines until the flag clears or the output ends. From two cumulative MIMO counters it also
 * derives per-interval and overall shares. stop() clears the flag and kills every swin2.exe by
 * image name with taskkill, which also ends the output stream the thread is reading.
 */
package com.pririnor.tools.wimax.swin2;

import com.pririnor.tools.wimax.swin2.event.Swin2Event;
import com.pririnor.tools.wimax.swin2.event.Swin2EventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Swin2
{
  private Log log = LogFactory.getLog(Swin2.class);
  private Process swin2Process = null;
  private ArrayList<Swin2EventListener> swin2Listeners = new ArrayList<Swin2EventListener>();
  /**
   * Written by start/stop and read by the polling loop, hence volatile; it also makes a second
   * start() throw while a run is active.
   */
  private volatile boolean swin2Go = false;
  /**
   * Milliseconds; used both as the pause after each event and, divided by 1000, as the interval
   * sent to swin2.
   */
  private int pollingInterval = 1000;
  private String swin2location = System.getProperty("swin2.location", "C:\\Beceem\\Swin");
  /**
   * Remembers whether the last line was blank, so a run of several blank lines fires only one
   * event.
   */
  private boolean previousEmpty = false;
  
  /**
   * Calls listeners in registration order on the caller's thread, normally the polling thread, so
   * a slow listener delays reading of further output.
   */
  public void fireSwin2EventOccurred ( Swin2Event event )
  {
    log.debug("Firing Swin2 event.");
    
    Swin2EventListener   listener = null;
    Iterator<Swin2EventListener>  iter = swin2Listeners.iterator();
    
    while ( iter.hasNext() )
    {
      listener = iter.next();
      listener.eventOccurred(event);
    }
  }
  
  public void addSwin2Listener ( Swin2EventListener listener )
  {
    swin2Listeners.add(listener);
  }
  
  public void removeSwin2Listener ( Swin2EventListener listener )
  {
    swin2Listeners.remove(listener);
  }
  
  public void start () throws Swin2Exception
  {
    // The flag is set before the thread starts so the loop condition already holds on its first
    // check.
    if ( swin2Go == true )
      throw new Swin2Exception("Swin2 process is already running.");
    
    log.debug("Starting swin2 from " + swin2location + " with interval=" + pollingInterval );
    swin2Go = true;
    Thread pollingThread = new PollingThread();
    pollingThread.start();
  }
  
  /**
   * The location and interval are stored before start() runs, so they are overwritten even when
   * start() then throws because a run is active.
   */
  public void start ( String swin2location, int pollingInterval ) throws Swin2Exception
  {
    this.swin2location = swin2location;
    this.pollingInterval = pollingInterval;
    start();
  }
  
  public void stop ()
  {
    swin2Go = false;
    killAllSwin2();
  }
  
  /**
   * Asks the process to quit by writing "q" to its input, waits one second, destroys it, then runs
   * taskkill on every swin2.exe even when the process is null; any exception is only logged as a
   * warning.
   */
  private void killSwin2 ( Process swin2Process )
  {
    try
    {
      if ( swin2Process != null )
      {
        PrintWriter out = new PrintWriter(swin2Process.getOutputStream(), true);
        out.println("q");
        Thread.sleep(1000);
        swin2Process.destroy();
      }
      
      String[] command = { "taskkill", "/F", "/IM", "swin2.exe" };
      Runtime.getRuntime().exec(command);
      Thread.sleep(1000);
      
    }
    catch ( Exception e )
    {
      log.warn("Error killing swin2 command.", e);
    }
  }
  
  /**
   * Static, so it can be called without an instance; it only issues taskkill and does not wait for
   * it.
   */
  public static void killAllSwin2 ()
  {
    try
    {
      String[] command = { "taskkill", "/F", "/IM", "swin2.exe" };
      Runtime.getRuntime().exec(command);
    }
    catch ( Exception e)
    {
      
    }
  }
  
  class PollingThread extends Thread
  {
    /**
     * Holds the latest value for every key seen; entries persist across blocks until a later line
     * overwrites them, and the same table object goes into every event.
     */
    private Hashtable<String,String> swin2Values = new Hashtable<String,String>();
    /**
     * Previous cumulative counter readings; -1 means no earlier reading yet.
     */
    private double mimoA = -1.0;
    private double mimoB = -1.0;
    private double curMimoA = -1.0;
    private double curMimoB = -1.0;
    
    public void run()
    {
      try
      {
        File work = new File(swin2location);
        
        System.out.println(work);
        
        // The working directory is set to the same folder as the executable.
        swin2Process = Runtime.getRuntime().exec(new String[] { swin2location + File.separator + "swin2.exe" }, null, work);
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(swin2Process.getInputStream()));
        
        String line = null;
        // Must run before reading, since the periodic output is started by this command.
        startSlog(swin2Process);
        
        while ( swin2Go == true && ( line = reader.readLine() )  != null ) 
        {
          Thread.sleep(5);
          
          if ( line.trim().length() > 0 )
          {
            previousEmpty = false;
            process(line);
          }
          else
          {
            // The first blank line after a block of readings ends that block.
            if ( previousEmpty == false )
            {
              previousEmpty = true;
              fireSwin2EventOccurred(new Swin2Event(this, swin2Values));
              // Pausing after an event throttles how fast further output is consumed.
              Thread.sleep(pollingInterval);
            }
          }
        }
        
        killSwin2(swin2Process);
        
        log.debug("Swin2 process thread finished.");
        
        swin2Go = false;
      }
      catch ( Exception e )
      {
        log.error("Error parsing swin2 output.", e);
        killSwin2(swin2Process);
        swin2Go = false;
      }
    }
    
    private void startSlog ( Process swin2Process )
    {
      PrintWriter out = new PrintWriter(swin2Process.getOutputStream(), true);
      
      // Example: 2500 ms gives 2.5 and the command "slog wittdrive 2.5"; with pattern "###.0", 500
      // ms formats as ".5".
      double interval = pollingInterval/1000.0;
      
      DecimalFormat decFormat = new DecimalFormat("###.0");
      
      String startSlog = "slog wittdrive " + decFormat.format(interval);
      
      log.debug(startSlog);
      out.println(startSlog);
            
      log.debug("Polling started.");
    }
    
    private void process ( String line )
    {
      try
      {
        // Requires a non-empty key before the first colon; lines without one are ignored.
        if ( line.indexOf(":") > 0 )
        {
          try
          {
            String key = line.substring(0,line.indexOf(":")).trim();
            String value = line.substring(line.indexOf(":")+1).trim();
            
            swin2Values.put(key, value);
            
            if ( key.equals("HARQ MIMO Mode3 in MatA") )             
            {
              curMimoA = Double.parseDouble(value);
            }
            else if ( key.equals("HARQ MIMO Mode3 in MatB")  )
            {
              // Results are computed only on the MatB line, so MatA must appear earlier in the
              // same block to be current.
              curMimoB = Double.parseDouble(value);
              
              // The counters are cumulative; the difference to the previous reading gives the instantaneous share.
              if ( mimoA != -1 || mimoB != -1 )
              {
                double instMimoA = curMimoA - mimoA;
                double instMimoB = curMimoB - mimoB;
                double instMimoApct = instMimoA / (instMimoA + instMimoB);
                double instMimoBpct = instMimoB / (instMimoA + instMimoB);
                double mimoApct = curMimoA / (curMimoA + curMimoB);
                double mimoBpct = curMimoB / (curMimoA + curMimoB);
                
                // The int cast truncates any fractional part.
                swin2Values.put("Instantaneous MIMO-A", Integer.toString((int)instMimoA));
                swin2Values.put("Instantaneous MIMO-B", Integer.toString((int)instMimoB));
                
                swin2Values.put("Instantaneous MIMO-A Percent", Double.toString(instMimoApct));
                swin2Values.put("Instantaneous MIMO-B Percent", Double.toString(instMimoBpct));
                
                swin2Values.put("MIMO-A Percent", Double.toString(mimoApct));
                swin2Values.put("MIMO-B Percent", Double.toString(mimoBpct));
                
              }
              
              mimoA = curMimoA;
              mimoB = curMimoB;
            }
          }
          catch ( Exception e )
          {
            // A non-numeric counter only logs here; its raw text is already stored in the table.
            log.debug("Parsing Error", e);
          }
        }
      }
      catch ( Exception e )
      {
        log.error("Error parsing swin2 output.", e);
      }
      
    }
    
  }

}
