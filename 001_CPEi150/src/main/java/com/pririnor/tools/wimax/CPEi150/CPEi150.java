/*
 * Logs in to the modem's web interface over HTTP, then polls two of its status pages on a
 * background thread. Each page's label/value table cells become a name-to-value map, which is
 * handed to registered listeners as a CPEi150StatsEvent. start performs the login and launches
 * PollingThread. stop clears the shared volatile flag that the thread's loop checks, so polling
 * ends after the current round. The caller's thread and the polling thread share one HttpClient
 * and one Tidy instance, and the polling thread also records the reported IP address and gateway
 * for the getters.
 */
package com.pririnor.tools.wimax.CPEi150;

import com.pririnor.tools.wimax.CPEi150.event.CPEi150EventListener;
import com.pririnor.tools.wimax.CPEi150.event.CPEi150StatsEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.w3c.tidy.Tidy;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CPEi150 {
	private Log							log					= LogFactory.getLog(CPEi150.class);

	private ArrayList<CPEi150EventListener> cpei150Listeners	= new ArrayList<CPEi150EventListener>();
	/**
	 * Set true only after a successful login in start, and cleared by stop or by any failure in
	 * the polling thread; it is volatile so the loop sees a stop made from another thread.
	 */
	private volatile boolean				cpei150Go			= false;
	/**
	 * Milliseconds slept between polling rounds; each call to start replaces it.
	 */
	private int							pollingInterval		= 1000;
	
	// ipAddress of adapter
	private String 						ipAddress = "192.168.15.1";
	
	// ipAddress of modem default gateway
	private String						gatewayIp = "4.2.2.2";

	// modem's address (host or host:port), from the system property cpei150.host
	private String						host = System.getProperty("cpei150.host", "192.168.15.1");

	/**
	 * The login and every later GET use this one client, so any cookies the login response sets
	 * stay in its state for the polling requests.
	 */
	private HttpClient					client;
	/**
	 * Turns the router's HTML into an XHTML W3C DOM so dom4j can query it with XPath.
	 */
	private Tidy						tidy;

	public CPEi150() {

		tidy = new Tidy();
		tidy.setShowWarnings(false);
		tidy.setMakeClean(true);
		tidy.setQuoteNbsp(true);
		tidy.setOnlyErrors(true);
		tidy.setXHTML(true);

		client = new HttpClient();
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		client.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.2) Gecko/2008091620 Firefox/3.0.2");
		// Connection attempts give up after 5000 ms, which surfaces as an exception (false in
		// isAvailable).
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

		Collection<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Connection", "keep-alive"));
		headers.add(new Header("Cache-Control", "no-cache"));
		headers.add(new Header("Pragma", "no-cache"));
		headers.add(new Header("Content-type", "application/x-www-form-urlencoded"));
		headers.add(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		headers.add(new Header("Accept-Language", "en-us,en;q=0.5"));
		headers.add(new Header("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"));
		headers.add(new Header("Keep-Alive", "300"));
		// These headers go out with every request, the polling GETs included, not only the login
		// POST.
		client.getParams().setParameter("http.default-headers", headers);
	}

	/**
	 * Sends the same login POST as start and returns true only for status 200; any other status or
	 * any exception gives false, and the running flag is left untouched.
	 */
	public boolean isAvailable() {
		try {
			PostMethod login = new PostMethod("http://" + host + "/cgi-bin/webcm");
			login.setRequestEntity(new StringRequestEntity("var%3Amain=menu&var%3Astyle=style5&getpage=%2Fusr%2Fwww_safe%2Fhtml%2Fdefs%2Fstyle5%2Fmenus%2Fmenu.html&errorpage=%2Fusr%2Fwww%2Findex.html&var%3Apagename=status_network&var%3Aerrorpagename=status_network&var%3Amenu=status&var%3Amenutitle=Status&var%3Apagetitle=Network&var%3Apagemaster=status_network&login%3Acommand%2Fusername=router&login%3Acommand%2Fpassword=YOUR_PASSWORD", "application/x-www-form-urlencoded", null));

			if (client.executeMethod(login) != HttpStatus.SC_OK) {
				return false;
			}
			else { return true; }

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs the listeners in turn on the caller's thread, which during polling is PollingThread, so
	 * a slow listener delays the next round and one that throws ends polling through run's catch.
	 */
	public void fireCPEi150EventOccurred(CPEi150StatsEvent event) {
		Iterator<CPEi150EventListener> iter = this.cpei150Listeners.iterator();
		while(iter.hasNext()) {
			CPEi150EventListener listener = iter.next();
			listener.eventOccurred(event);
		}
	}

	public void addCPEi150Listener(CPEi150EventListener listener) {
		cpei150Listeners.add(listener);
	}
	
	public void removeCPEi150Listener(CPEi150EventListener listener) {
		cpei150Listeners.remove(listener);
	}

	public void stop() {
		this.cpei150Go = false;
	}

	/**
	 * The flag is checked before logging in, so a second start while polling throws without
	 * sending anything; a failed login throws and leaves the flag false, so start can be retried.
	 */
	public void start(int pollingInterval) throws CPEi150Exception, HttpException, IOException {

		this.pollingInterval = pollingInterval;

		if (cpei150Go == true) {
			throw new CPEi150Exception("CPEi150 process is already running.");
		}
		PostMethod login = new PostMethod("http://" + host + "/cgi-bin/webcm");
		login.setRequestEntity(new StringRequestEntity("var%3Amain=menu&var%3Astyle=style5&getpage=%2Fusr%2Fwww_safe%2Fhtml%2Fdefs%2Fstyle5%2Fmenus%2Fmenu.html&errorpage=%2Fusr%2Fwww%2Findex.html&var%3Apagename=status_network&var%3Aerrorpagename=status_network&var%3Amenu=status&var%3Amenutitle=Status&var%3Apagetitle=Network&var%3Apagemaster=status_network&login%3Acommand%2Fusername=router&login%3Acommand%2Fpassword=YOUR_PASSWORD", "application/x-www-form-urlencoded", null));

		if (client.executeMethod(login) != HttpStatus.SC_OK) {
			throw new CPEi150Exception("Login failed.");
		}

		cpei150Go = true;

		Thread pollingThread = new PollingThread();
		pollingThread.start();
	}
	
	class PollingThread extends Thread implements ErrorHandler {

		private Hashtable<String, String> statValues = new Hashtable<String, String>();

		@Override
		public void run() {

			try {

				// Both requests are built once and re-executed every round.
				GetMethod wimaxMacStats = new GetMethod("http://" + host + "/cgi-bin/webcm?getpage=%2Fusr%2Fwww_safe%2Fhtml%2Fdefs%2Fstyle5%2Fmenus%2Fmenu.html&var:style=style5&var:main=menu&var:menu=engineering&var:menutitle=Engineering&var:pagename=engineering_wimax_status&var:pagetitle=Wimax_Status");
				GetMethod wimaxStatusStats = new GetMethod("http://" + host + "/cgi-bin/webcm?getpage=%2Fusr%2Fwww_safe%2Fhtml%2Fdefs%2Fstyle5/menus%2Fmenu.html&var:style=style5&var:main=menu&var:pagename=status_network&var:pagetitle=Network&var:menu=status&var:menutitle=Status&var:autorefresh=off");

				while (cpei150Go) {

					client.executeMethod(wimaxMacStats);

					// parse output of WiMAX MAC Statistics
					org.w3c.dom.Document wimaxMacStatsDomDocument = tidy.parseDOM(wimaxMacStats.getResponseBodyAsStream(), null);
					DOMReader domReader = new DOMReader();
					org.dom4j.Document wimaxMacStatsDocument = domReader.read(wimaxMacStatsDomDocument);
					// Cells come in document order and are consumed two at a time, label then
					// value.
					List<Node> wimaxMacStatsNodes = wimaxMacStatsDocument.selectNodes("//div[@id='uiengineerdevicestatus']/table/tr/td");
					
					Iterator<Node> wimaxMacStatsIter = wimaxMacStatsNodes.iterator();

					while(wimaxMacStatsIter.hasNext()) {
						Node nodeName  = wimaxMacStatsIter.next();
						Node nodeValue = wimaxMacStatsIter.next();
						
						processStat(nodeName, nodeValue);
					}

					client.executeMethod(wimaxStatusStats);

					// parse output of WiMAX Modem Statistics
					org.w3c.dom.Document wimaxStatusStatsDomDocument = tidy.parseDOM(wimaxStatusStats.getResponseBodyAsStream(), null);
					org.dom4j.Document wimaxStatusStatsDocument = domReader.read(wimaxStatusStatsDomDocument);
					List<Node> wimaxStatusStatsNodes = wimaxStatusStatsDocument.selectNodes("//table[@width='55%']/tr/td");
					
					Iterator<Node> wimaxStatusStatsIter = wimaxStatusStatsNodes.iterator();

					while(wimaxStatusStatsIter.hasNext()) {
						Node nodeName  = wimaxStatusStatsIter.next();
						Node nodeValue = wimaxStatusStatsIter.next();
						
						processStat(nodeName, nodeValue);
					}

					// notify the list of CPEi150Listeners.
					fireCPEi150EventOccurred(new CPEi150StatsEvent(this, statValues));
					// A fresh map for the next round, so the map already handed to listeners is
					// not written to again by this thread.
					statValues = new Hashtable<String, String>();

					try {
						Thread.sleep(pollingInterval);
					} catch (Exception interruptedException) {}
				}
			} catch (Exception ex) {
				// Any failure in a round, whether network, parsing or a listener, ends the loop;
				// clearing the flag lets start be called again.
				log.error("Error parsing cpei150 output.",ex);
				cpei150Go = false;
			}
		}
		
		/**
		 * Normalizes one label/value pair into statValues. Blank labels are skipped and the
		 * label's last character is dropped. The value is cut before the first "dB", else "KHz",
		 * else "MHz", and commas become spaces. For example, "Frequency:" with "2,600 MHz" is
		 * stored as "Frequency" mapped to "2 600 ", and the trailing space stays because trimming
		 * came before the cut.
		 */
		private void processStat(Node nodeName, Node nodeValue) {
			String name  		= nodeName.getText().trim();
			String value 		= nodeValue.getText().trim();
			
			if(name.length() == 0) {
				return;
			}
			
			name = name.substring(0, name.length() - 1); // remove the : character from the name
			
			if(value.contains("dB")) {
				value = value.substring(0, value.indexOf("dB"));
			}
			else if(value.contains("KHz")) {
				value = value.substring(0, value.indexOf("KHz"));
			}
			else if(value.contains("MHz")) {
				value = value.substring(0, value.indexOf("MHz"));
			}
			
			value = value.replace(',', ' ');
			
			// These two labels also update the fields behind getIpAddress and getGatewayIp,
			// written from the polling thread.
			if(name.equals("IP Address")) {
				ipAddress = value;
			}
			
			if(name.equals("IP Default Gateway")) {
				gatewayIp = value;
			}
			
			statValues.put(name, value);
		}

		/**
		 * Parse problems are only logged at debug level; returning normally lets the parser carry
		 * on.
		 */
		public void error(SAXParseException exception) throws SAXException {
			log.debug(exception);
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			log.debug(exception);
		}

		public void warning(SAXParseException exception) throws SAXException {
			log.debug(exception);
		}
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}
}
