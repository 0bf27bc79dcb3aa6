package com.pririnor.tools.wimax.typeperf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Perform periodic actions using the 'typeperf' command line utility that comes with
 * the Windows operating system.  Events can be fired when new metrics are obtained and 
 * can be handled using a TypeperfEventListener
 */
public class Typeperf {

	//the log
	private Log log = LogFactory.getLog(Typeperf.class);
	
	//registered TypeperfEventListeners
	private ArrayList<TypeperfEventListener> typeperfListeners = new ArrayList<TypeperfEventListener>();
	
	//the device name to place in the typeperf query.  ex:  PRO_Wireless 3945ABG Network Connection
	private String deviceName;
	
	//the counters retrieved from typeperf
	private String[] counters;
	
	//determines whether the PollingThread continues to process output from the typeperf command
	private volatile boolean typeperfGo = false;

	/**
	 * Default constructor
	 * deviceName must be set manually if using this constructor
	 */
	public Typeperf() {
	}

	/**
	 * Constructor that initializes the deviceName property
	 * 
	 * @param deviceName device name
	 * @throws TypeperfException
	 */
	public Typeperf(String deviceName) throws TypeperfException {
		this.deviceName = deviceName;
		loadCounters();
	}

	/**
	 * Runs "typeperf -qx" and keeps every listed counter path that contains deviceName, in output
	 * order. That order must match the columns of the polling command, since process() pairs
	 * values with counters by index. A null deviceName makes indexOf throw, which surfaces as
	 * TypeperfException.
	 */
	public void loadCounters() throws TypeperfException {
		Process process = null;
		try {
			log.debug("Loading typerf counters...");
			process = Runtime.getRuntime().exec("typeperf -qx");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			ArrayList<String> countersList = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				// Plain substring match, so any counter line mentioning the device name is
				// collected.
				if (line.indexOf(deviceName) >= 0) {
					countersList.add(line.trim());
					log.debug("Typeperf collecting counter: " + line.trim());
				}
			}
			log.debug("Total typeperf counters: " + countersList.size());
			counters = countersList.toArray(new String[countersList.size()]);

		} catch (Exception e) {
			throw new TypeperfException(e);
		} finally {
			release(process);
		}
	}

	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * fire off a TypeperfEvent
	 * 
	 * @param event a TypeperfEvent
	 */
	public void fireTypeperfEventOccurred(TypeperfEvent event) {
		// Listeners run on the polling thread. Adding or removing one while an event is
		// dispatching can throw ConcurrentModificationException.
		Iterator<TypeperfEventListener> iter = typeperfListeners.iterator();
		while (iter.hasNext()) {
			TypeperfEventListener listener = iter.next();
			listener.eventOccurred(event);
		}
	}

	/**
	 * Add a TypeperfEventListener
	 * 
	 * @param listener the TypeperfEventListener
	 */
	public void addTypeperfListener(TypeperfEventListener listener) {
		typeperfListeners.add(listener);
	}

	/**
	 * Remove a TypeperfEventListener
	 * 
	 * @param listener the TypeperfEventListener
	 */
	public void removeTypeperfListener(TypeperfEventListener listener) {
		typeperfListeners.remove(listener);
	}

	/**
	 * Stop the typeperf polling thread
	 * 
	 */
	public void stop() {
		// Clearing the flag alone does not unblock the reader, so the process is killed as well.
		typeperfGo = false;
		killAllTypeperf();
	}

	/**
	 * Kill running typeperf commands and wait a moment
	 * 
	 */
	private void killTypeperf() {
		try {
			String[] command = { "taskkill", "/F", "/IM", "typeperf.exe" };
			Runtime.getRuntime().exec(command);
			Thread.sleep(1000);
		} catch (Exception e) {
			log.warn("Error killing typeperf command.", e);
		}
	}

	/**
	 * Close the output of a typeperf command and end it; a null process is ignored
	 * 
	 * @param process the typeperf process
	 */
	private void release(Process process) {
		if (process != null) {
			try {
				process.getInputStream().close();
			} catch (Exception e) {
				log.warn("Error closing typeperf output.", e);
			}
			process.destroy();
		}
	}

	/**
	 * Kill all typeperf commands
	 * 
	 */
	public static void killAllTypeperf() {
		try {
			String[] command = { "taskkill", "/F", "/IM", "typeperf.exe" };
			// Failures are silently ignored, and this call does not wait.
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
		}
	}

	/**
	 * Start the typeperf polling thread
	 * 
	 * @throws TypeperfException
	 */
	public void start() throws TypeperfException {

		// Kills every typeperf.exe on the machine, not just this instance's, and blocks about one
		// second first.
		killTypeperf();

		if (typeperfGo) {
			throw new TypeperfException("Typeperf process is already running.");
		}
		typeperfGo = true;
		Thread pollingThread = new PollingThread();
		pollingThread.start();
	}

	/**
	 * Process a line from typeperf
	 * 
	 * @param line the line of output from typepef to process
	 */
	private void process(String line) {
		try {
			// Commas and quotes are both delimiters, so quoted CSV fields split cleanly, but an
			// empty field is skipped and shifts the later columns.
			StringTokenizer st = new StringTokenizer(line, ",\"");
			// Needs a timestamp plus at least one value; shorter lines fire no event.
			if (st.countTokens() >= 2) {
				// skip the timestamp column
				st.nextToken();
				Hashtable<String, String> values = new Hashtable<String, String>();
				int i = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Column i after the timestamp maps to counters[i]; the key is the text after
					// the last backslash, e.g. "\Network Interface(X)\Bytes Sent/sec" gives "Bytes
					// Sent/sec". A surplus value column overruns the array, and the exception
					// drops the whole line.
					String counter = counters[i].substring(counters[i].lastIndexOf("\\") + 1).trim();
					i++;
					values.put(counter, value);
				}
				fireTypeperfEventOccurred(new TypeperfEvent(this, values));
			}
		} catch (Exception e) {
			log.error("Error parsing typerperf output.", e);
		}
	}

	/**
	 * Return the counters retrieved from typeperf
	 */
	public String[] getCounters() {
		return counters;
	}

	/**
	 * Finalizes this object 
	 * Kill running typeperf commands
	 */
	protected void finalize() {
		killTypeperf();
	}

	/*
	 * A Thread to poll metrics using typeperf
	 */
	public class PollingThread extends Thread {
		public void run() {
			Process process = null;
			try {
				ArrayList<String> commands = new ArrayList<String>();
				commands.add("typeperf");
				// Every counter becomes a separate argument, so paths containing spaces are passed
				// without quoting.
				for (int i=0;i<counters.length;i++) {
					commands.add(counters[i]);
				}

				process = Runtime.getRuntime().exec(commands.toArray(new String[commands.size()]));

				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;

				// Throw away following lines
				reader.readLine();
				reader.readLine();

				// stop() clears the flag, but the loop only notices it after the next line
				// arrives; killing typeperf ends readLine with null instead.
				while (typeperfGo && (line = reader.readLine()) != null) {
					log.trace(line);
					if (line.trim().length() > 0) {
						process(line);
					}
				}
				log.debug("Typeperf thread finished.");
				typeperfGo = false;
			} catch (Exception e) {
				log.error("Error parsing typerperf output.", e);
				typeperfGo = false;
			} finally {
				release(process);
			}
		}
	}

}
