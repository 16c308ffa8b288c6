/*
 * Exercises ApiClient against SignalWorkshopStub, which a class-level hook starts once on port
 * 9024 and stops after every test. Tests connect fresh clients, but the stub's static centerFreq
 * is shared by all of them, so tests that read it set it first. The 30-second timeout rule bounds
 * every polling loop.
 */
package com.ralririo.cmp.signalworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;

import org.glassfish.tyrus.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The jobs of ApiClient against the service's stand-in, started in-process on port 9024.
 */
public class ApiClientTest {

	static Server server;

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void startStub() throws Exception {
		server = SignalWorkshopStub.start(9024);
	}

	@AfterClass
	public static void stopStub() {
		server.stop();
	}

	/**
	 * Polls every 10 ms until isSetup reports the handshake done. If it never is, only the timeout
	 * rule ends the wait.
	 */
	static ApiClient connect() throws Exception {
		ApiClient client = new ApiClient(new URI("ws://localhost:9024"));
		while(!client.isSetup()) Thread.sleep(10);
		return client;
	}

	@Test
	public void mainPrintsTheFrequencyAndSetsItOneHigher() throws Exception {
		SignalWorkshopStub.centerFreq = 250.0;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so printed text reaches the buffer. The finally restores the real stream
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			ApiClient.main(new String[] {"localhost"});
		}
		finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Received center frequency 250.0"));
		assertTrue(printed.toString().contains("Setting center frequency to 251.0"));
		while(SignalWorkshopStub.centerFreq != 251.0) Thread.sleep(10);
	}

	@Test
	public void handshakeSetsUpTheClientAndAMissingServiceThrows() throws Exception {
		assertTrue(connect().isSetup());
		int freePort;
		// Binding port 0 gets a port the OS reports free. Closing the socket leaves nothing
		// listening there, so the constructor below must fail.
		try(ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		assertThrows(RuntimeException.class, () -> new ApiClient(new URI("ws://localhost:" + freePort)));
	}

	@Test
	public void getCenterFreqReturnsTheServiceValueAndIgnoresOtherSenders() throws Exception {
		SignalWorkshopStub.centerFreq = 1.5e9;
		ApiClient client = connect();
		assertEquals(1.5e9, client.getCenterFreq(), 0.0);
		// A DOUBLE_ATTR from the Bandwidth sender, passed straight to onMessage with no session,
		// must not overwrite the frequency. The field is read directly so that no new request
		// refreshes it.
		client.onMessage(null, "{\"MessageID\":[4,0,0,2],\"SenderID\":[\"SignalWorkshopService\",\"Bandwidth\"],\"Data\":{\"d\":7.0}}");
		assertEquals(1.5e9, client.centerFreq, 0.0);
	}

	@Test
	public void setCenterFreqChangesTheServiceValue() throws Exception {
		ApiClient client = connect();
		client.setCenterFreq(433.25);
		assertEquals(433.25, client.getCenterFreq(), 0.0);
	}

	@Test
	public void sendMessageReachesTheService() throws Exception {
		ApiClient client = connect();
		// Fills the template's placeholder by text replacement, then reads the value back through
		// a new request.
		client.sendMessage(ApiClient.setCenterFreqMsg.replace("<freq>", "868.0"));
		assertEquals(868.0, client.getCenterFreq(), 0.0);
	}
}
