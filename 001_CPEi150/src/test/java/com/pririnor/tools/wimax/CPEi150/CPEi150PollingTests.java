/*
 * Starts the Python script once per class on a loopback port found free. One test checks that a
 * CPEi150 given that port through the cpei150.host property reports statistics to its listener,
 * that its address getters match the same round, and that stop ends the rounds. The other checks
 * that start throws when nothing listens on the port. Each test sets the property before it builds
 * its CPEi150.
 */
package com.pririnor.tools.wimax.CPEi150;

import static org.junit.Assert.*;

import com.pririnor.tools.wimax.CPEi150.event.CPEi150EventListener;
import com.pririnor.tools.wimax.CPEi150.event.CPEi150StatsEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Polls the stand-in modem (stubs/cpei150_modem.py) on a free loopback port.
 */
public class CPEi150PollingTests {

	private static Process modem;
	private static int modemPort;

	@BeforeClass
	public static void startModem() throws Exception {
		modemPort = freePort();
		// The script path is relative, so the tests must run from a directory that sits beside
		// stubs.
		modem = new ProcessBuilder("python3", "../stubs/cpei150_modem.py", String.valueOf(modemPort)).start();
		// The stand-in prints its first line once it listens.
		assertNotNull(new BufferedReader(new InputStreamReader(modem.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopModem() {
		// Destroying the process ends the script, so it does not keep running and holding its port
		// after the tests.
		modem.destroy();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed straight away so that port
		// can be bound next.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void pollsStatsAndAddressesUntilStopped() throws Exception {
		System.setProperty("cpei150.host", "127.0.0.1:" + modemPort);
		CPEi150 cpe = new CPEi150();
		final BlockingQueue<Map<String, String>> rounds = new LinkedBlockingQueue<Map<String, String>>();
		cpe.addCPEi150Listener(new CPEi150EventListener() {
			public void eventOccurred(CPEi150StatsEvent event) {
				// Each round's table is copied, so a queued map keeps that round's values even if
				// the table is later reused.
				rounds.add(new Hashtable<String, String>(event.getMetrics()));
			}
		});

		assertTrue(cpe.isAvailable());
		cpe.start(50);
		// poll waits up to ten seconds for a first round and returns null on timeout, which the
		// next assert reports.
		Map<String, String> stats = rounds.poll(10, TimeUnit.SECONDS);
		assertNotNull(stats);
		// The values end in one trailing space, so both the patterns and the exact strings include
		// it.
		assertTrue(stats.get("CINR").matches("\\d+ "));
		assertTrue(stats.get("RSSI").matches("-\\d+ "));
		assertEquals("2 593 ", stats.get("Frequency"));
		assertEquals("10 000 ", stats.get("Bandwidth"));
		assertEquals(stats.get("IP Address"), cpe.getIpAddress());
		assertEquals(stats.get("IP Default Gateway"), cpe.getGatewayIp());
		assertTrue(cpe.getIpAddress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));

		cpe.stop();
		// The first pause lets a round already under way arrive. The count must then hold over the
		// second pause, or polling went on after stop.
		Thread.sleep(500);
		int seen = rounds.size();
		Thread.sleep(500);
		assertEquals(seen, rounds.size());
	}

	@Test
	public void modemNotAnswering() throws Exception {
		System.setProperty("cpei150.host", "127.0.0.1:" + freePort());
		CPEi150 cpe = new CPEi150();
		// Nothing listens on a port that was just closed, so isAvailable is false and start must
		// throw an IOException.
		assertFalse(cpe.isAvailable());
		try {
			cpe.start(50);
			fail("start should fail when the modem does not answer");
		} catch (IOException expected) {
		}
	}
}
