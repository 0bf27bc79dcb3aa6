/*
 * Runs an external bcs200 command as a child process, sends it menu choices on its standard input,
 * and turns its text output into key/value tables that are passed to registered listeners as
 * events. start() launches a PollingThread, which starts the process and sends the network-entry
 * request, the baseband polling setup and, if enabled, the MAC message setup. It then reads output
 * lines until bcs200Go turns false or the output ends. A header line sets basebandStatFlag or
 * macMsgFlag, the following "key: value" lines fill the matching table, and a tilde rule line
 * fires the event and resets that table and flag.
 */
package com.pririnor.tools.wimax.bcs200;

import com.pririnor.tools.wimax.bcs200.event.BCS200Event;
import com.pririnor.tools.wimax.bcs200.event.BCS200EventListener;
import com.pririnor.tools.wimax.bcs200.event.BasebandStatEvent;
import com.pririnor.tools.wimax.bcs200.event.MacMsgEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BCS200 {

    private Log log = LogFactory.getLog(BCS200.class);

    /**
     * Set by the polling thread when it launches the command, so it stays null until that thread
     * has run.
     */
    private Process bcs200Process = null;
    private ArrayList<BCS200EventListener> bcs200Listeners = new ArrayList<BCS200EventListener>();
    /**
     * Volatile because stop() writes it from the caller's thread while the polling loop reads it.
     * The polling thread also clears it on exit, so start() can be called again afterwards.
     */
    private volatile boolean bcs200Go = false;
    /**
     * Decides which table the next key/value lines go into; when it is false, those lines go to
     * macMsgValues even if no MAC header was seen.
     */
    private boolean basebandStatFlag = false;
    private boolean macMsgFlag = false;
    /**
     * Written to the process as the third baseband setup line, so 2000 is sent as the text "2000".
     */
    private int pollingInterval = 1000; // millis
    private boolean enableMac = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss"); // US
    // format

    // Listeners //
    public void fireBcs200EventOccurred(BCS200Event event) {
        Iterator<BCS200EventListener> iter = bcs200Listeners.iterator();
        while (iter.hasNext()) {
            BCS200EventListener listener = iter.next();
            listener.eventOccurred(event);
        }
    }

    /**
     * The list accepts duplicates, so a listener added twice receives each event twice; remove()
     * drops only one of the copies.
     */
    public void addBcs200Listener(BCS200EventListener listener) {
        bcs200Listeners.add(listener);
    }

    public void removeBcs200Listener(BCS200EventListener listener) {
        bcs200Listeners.remove(listener);
    }

    // End Listeners //

    public void stop() {
        // The flag is cleared before the kill so that, when a blocked readLine returns after the
        // process ends, the loop stops instead of reading on.
        bcs200Go = false;
        killAllBcs200();
    }

    /**
     * The arguments are stored before the running check, so they are overwritten even when the
     * call then throws.
     */
    public void start(int pollingInterval, boolean enableMac) throws BCS200Exception {
        this.pollingInterval = pollingInterval;
        this.enableMac = enableMac;
        if (bcs200Go) {
            throw new BCS200Exception("BCS200 process is already running.");
        }
        bcs200Go = true;
        Thread pollingThread = new PollingThread();
        pollingThread.start();
    }

    /**
     * Forcibly ends every process with the image name bcs200.exe on the machine, not just this
     * object's child. It does not wait for taskkill, and any exception is ignored.
     */
    public static void killAllBcs200() {
        try {
            String[] command = { "taskkill", "/F", "/IM", "bcs200.exe" };
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {

        }
    }

    private void startBaseBandStatsPolling(Process bcs200Process) {
        // The process's output stream is the input to the process.
        PrintWriter out = new PrintWriter(bcs200Process.getOutputStream(), true);

        // Starts baseband stats polling ... interval is in millis.
        out.println("4");
        out.println("1");
        // The println calls flush at once because the writer was built with autoflush, so the
        // three lines reach the process in this order.
        out.println(pollingInterval);
        log.debug("Baseband polling started.");
    }

    /**
     * Called only when enableMac is set, and after the baseband setup, so "5" and "1" follow those
     * lines in the process's input.
     */
    private void startMacMsgPolling(Process bcs200Process) {
        PrintWriter out = new PrintWriter(bcs200Process.getOutputStream(), true);

        // Sets up main menu option 5
        out.println("5");
        // Sets up Mac message screen option 1
        out.println("1");

        log.debug("Mac msging polling started.");
    }

    /**
     * Discards output bytes one at a time while available() reports more, pausing 50 ms after each
     * byte. It returns once the buffer reads as empty, and any exception ends it quietly.
     */
    private void getPrompt(Process bcs200Process) {
        // While there is still text in the buffer.
        try {
            while (bcs200Process.getInputStream().available() > 0) {
                bcs200Process.getInputStream().read();
                Thread.sleep(50);
            }
            return;
        } catch (Exception e) {

        }
    }

    /**
     * Sent first in run(). The reply line containing "NETENTRY STATUS" is handled on its own in
     * process(), without any flag.
     */
    private void pollNetworkEntryStatus(Process bcs200Process) {
        PrintWriter out = new PrintWriter(bcs200Process.getOutputStream(), true);
        out.println("1");
        out.println("4");
        log.debug("Network entry status request sent.");
    }

    /**
     * Sends "-1", waits 1 s, then destroys the process. It runs taskkill by image name even when
     * the process is null, then waits another second, so the call blocks for about two seconds.
     * Failures are only logged.
     */
    private void killBcs200(Process bcs200Process) {
        try {

            if (bcs200Process != null) {
                PrintWriter out = new PrintWriter(bcs200Process.getOutputStream(), true);
                out.println("-1");
                Thread.sleep(1000);
                bcs200Process.destroy();
            }
            String[] command = { "taskkill", "/F", "/IM", "bcs200.exe" };
            Runtime.getRuntime().exec(command);
            Thread.sleep(1000);
        } catch (Exception e) {
            log.warn("Error killing bcs200 command.", e);
        }
    }

    class PollingThread extends Thread {

        /**
         * These tables collect keys between a header and the rule line. After each event they are
         * replaced, not cleared, so a listener keeps the table it was given unchanged.
         */
        private Hashtable<String, String> basebandStatValues = new Hashtable<String, String>();
        private Hashtable<String, String> macMsgValues = new Hashtable<String, String>();

        @Override
        public void run() {
            try {
                bcs200Process = Runtime.getRuntime().exec("bcs200");
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        bcs200Process.getInputStream()), 120000);
                String line = null;

                // Command order matters: the process reads these lines in sequence, with the
                // network entry request first, then the baseband setup, then the optional MAC
                // setup.
                pollNetworkEntryStatus(bcs200Process);
                startBaseBandStatsPolling(bcs200Process);
                if (enableMac) {
                    startMacMsgPolling(bcs200Process);
                }

                // The flag is checked before each read. Blank lines are skipped so they never
                // reach the parser.
                while (bcs200Go && ((line = reader.readLine()) != null)) {
                    if (line.trim().length() > 0) {
                        process(line);
                    }
                }

                // On a normal end the process is killed and the flag cleared, which allows start()
                // to run again.
                killBcs200(bcs200Process);
                log.debug("Bcs200 process thread finished.");
                bcs200Go = false;
            } catch (Exception e) {
                log.error("Error parsing bcs200 output.", e);
                killBcs200(bcs200Process);
                bcs200Go = false;
            }
        }

        /**
         * The branches are tested in order, and a line that matches one is never tried against a
         * later one. For example, a rule line that also contains a colon is parsed as a key/value
         * pair instead.
         */
        private void process(String line) {
            log.trace(line);
            try {
                if (line.indexOf("NETENTRY STATUS") >= 0) {
                    // With "NETENTRY STATUS: Done (x)", the key is "NETENTRY STATUS" and the value
                    // is "Done". A line with no colon makes the second nextToken throw, which the
                    // outer catch logs.
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String key = st.nextToken().trim();
                    String value = st.nextToken().trim();
                    if (value.indexOf("(") >= 0) {
                        value = value.substring(0, value.indexOf("(")).trim();
                    }
                    Hashtable<String, String> netEntry = new Hashtable<String, String>();
                    netEntry.put(key, value);
                    log.debug("Firing network entry status event.");
                    fireBcs200EventOccurred(new BCS200Event(this, netEntry));
                }
                else if (line.indexOf("~~~ BASEBAND STATISTICS RESPONSE ~~~") >= 0) {
                    basebandStatFlag = true;
                } else if (line.indexOf("~~~MAC MGMT INDICATION ~~~") >= 0) {
                    macMsgFlag = true;
                }
                else if (line.indexOf(":") > 0) {
                    try {
                        String key = line.substring(0, line.indexOf(":")).trim();
                        String value = line.substring(line.indexOf(":") + 1).trim();
                        log.trace("Line processing " + key + ":" + value + " from:" + line);
                        // "12 (0x0C)" and "12 0x0C" both become "12". A repeated key overwrites
                        // the earlier value in the table.
                        if (value.indexOf(" (0x") >= 0) {
                            value = value.substring(0, value.indexOf(" (0x")).trim();
                        }
                        if (value.indexOf(" 0x") >= 0) {
                            value = value.substring(0, value.indexOf(" 0x")).trim();
                        }
                        if (basebandStatFlag) {
                            // Baseband values also lose their inner spaces, so "12 ab" is stored
                            // as "12ab"; MAC values keep their spaces.
                            basebandStatValues.put(key, removeSpaces(value));
                        } else {
                            macMsgValues.put(key, value);
                        }
                    } catch (Exception e) {
                        log.debug("Parsing Error", e);
                    }
                } else if (line.indexOf("~~~~~~~~~~~~~~~~~~~~~~") >= 0) {
                    // If both flags are set, the baseband event is fired first, and the MAC block
                    // waits for the next rule line. A rule line with neither flag set is ignored.
                    if (basebandStatFlag) {
                        log.debug("Firing baseband stats event.");
                        fireBcs200EventOccurred(new BasebandStatEvent(this, basebandStatValues));
                        basebandStatValues = new Hashtable<String, String>();
                        basebandStatFlag = false;
                        // This pause runs on the polling thread, so no output is read for that
                        // second.
                        Thread.sleep(1000);
                    } else if (macMsgFlag) {
                        log.debug("Firing mac msg event.");
                        // Added just before firing, so it overwrites any "Time" key parsed from
                        // the output. The value follows the MM/dd/yy HH:mm:ss pattern.
                        macMsgValues.put("Time", dateFormat.format(new Date()));
                        fireBcs200EventOccurred(new MacMsgEvent(this, macMsgValues));
                        macMsgValues = new Hashtable<String, String>();
                        macMsgFlag = false;
                    }

                }
            } catch (Exception e) {
                log.error("Error parsing bcs200 output.", e);
            }
        }
    }

    /**
     * Splits only on ' ' and joins the pieces, so "1 2  3" becomes "123". Tabs are kept, and an
     * empty string returns "".
     */
    public String removeSpaces(String s) {
        StringTokenizer st = new StringTokenizer(s, " ", false);
        String t = "";
        while (st.hasMoreElements()) {
            t += st.nextElement();
        }
        return t;
    }
}
