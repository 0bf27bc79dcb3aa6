/*
 * Starts Swin2 on the directory that holds swin2.exe and checks the derived MIMO figures in the
 * first three blocks. It also checks that a second start is refused and that stop ends the blocks.
 * A second test runs the same executable from a folder whose name contains a space.
 */
package com.pririnor.tools.wimax.swin2;

import static org.junit.Assert.*;

import com.pririnor.tools.wimax.swin2.event.Swin2Event;
import com.pririnor.tools.wimax.swin2.event.Swin2EventListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Swin2 against the swin2.exe stand-in in stubs/swin2.
 */
public class Swin2PollingTests
{
  /**
   * The rule makes a fresh folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  @Test
  public void firesBlocksWithMimoSharesUntilStopped () throws Exception
  {
    final List<Map<String,String>> blocks = new CopyOnWriteArrayList<Map<String,String>>();
    Swin2 swin2 = new Swin2();
    swin2.addSwin2Listener(new Swin2EventListener()
    {
      public void eventOccurred ( Swin2Event event )
      {
        // Swin2 passes the same table in every event, so each block is copied as it arrives.
        blocks.add(new Hashtable<String,String>(event.getMetrics()));
      }
    });
    // The canonical path gives Swin2 an absolute directory with no dot segments.
    String location = new File("../stubs/swin2").getCanonicalPath();
    swin2.start(location, 500);
    long deadline = System.currentTimeMillis() + 20000;
    while ( blocks.size() < 3 && System.currentTimeMillis() < deadline )
      Thread.sleep(100);
    try
    {
      swin2.start(location, 500);
      fail("a second start while running should throw");
    }
    catch ( Swin2Exception expected )
    {
    }
    
    assertTrue(blocks.size() >= 3);
    // Block 0 is only checked for a missing MIMO-A Percent. The derived figures are checked from
    // block 1 on, each against the block before it.
    assertFalse(blocks.get(0).containsKey("MIMO-A Percent"));
    for ( int i = 1; i < 3; i++ )
    {
      Map<String,String> previous = blocks.get(i - 1), block = blocks.get(i);
      // Worked example: say the previous block has MatA 10 and MatB 30, and this block has MatA 16
      // and MatB 34. That gives instantaneous counts 6 and 4 and instantaneous shares 0.6 and 0.4.
      // The cumulative shares are 16/50 = 0.32 and 34/50 = 0.68.
      double matA = Double.parseDouble(block.get("HARQ MIMO Mode3 in MatA"));
      double matB = Double.parseDouble(block.get("HARQ MIMO Mode3 in MatB"));
      double instA = matA - Double.parseDouble(previous.get("HARQ MIMO Mode3 in MatA"));
      double instB = matB - Double.parseDouble(previous.get("HARQ MIMO Mode3 in MatB"));
      // The instantaneous counts are compared as whole-number strings, so a difference of 6.0 must
      // appear as "6".
      assertEquals(Integer.toString((int)instA), block.get("Instantaneous MIMO-A"));
      assertEquals(Integer.toString((int)instB), block.get("Instantaneous MIMO-B"));
      // The shares are compared as doubles within 1e-9, not as text.
      assertEquals(instA / (instA + instB), Double.parseDouble(block.get("Instantaneous MIMO-A Percent")), 1e-9);
      assertEquals(instB / (instA + instB), Double.parseDouble(block.get("Instantaneous MIMO-B Percent")), 1e-9);
      assertEquals(matA / (matA + matB), Double.parseDouble(block.get("MIMO-A Percent")), 1e-9);
      assertEquals(matB / (matA + matB), Double.parseDouble(block.get("MIMO-B Percent")), 1e-9);
    }
    
    swin2.stop();
    // Two seconds lets a block already being read arrive. The count must then hold for another 1.5
    // seconds.
    Thread.sleep(2000);
    int seen = blocks.size();
    Thread.sleep(1500);
    assertEquals(seen, blocks.size());
  }
  
  @Test
  public void runsFromALocationWithASpace () throws Exception
  {
    File location = folder.newFolder("swin2 home");
    // The executable is copied into the new folder, so the space appears in the path Swin2 is
    // given.
    Files.copy(new File("../stubs/swin2/swin2.exe").toPath(), new File(location, "swin2.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    final List<Swin2Event> events = new CopyOnWriteArrayList<Swin2Event>();
    Swin2 swin2 = new Swin2();
    swin2.addSwin2Listener(new Swin2EventListener()
    {
      public void eventOccurred ( Swin2Event event )
      {
        events.add(event);
      }
    });
    swin2.start(location.getPath(), 500);
    long deadline = System.currentTimeMillis() + 10000;
    while ( events.isEmpty() && System.currentTimeMillis() < deadline )
      Thread.sleep(100);
    // Stopping before the assertion means the tool does not keep running if the assertion fails.
    swin2.stop();
    assertFalse(events.isEmpty());
  }
}
