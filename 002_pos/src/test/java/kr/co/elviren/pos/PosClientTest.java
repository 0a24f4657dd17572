/*
 * Runs the same checks as for part "001", now for part "002", whose VanServer thread reads a
 * 208-byte SEED-encrypted head with no MD5, then the plain tail, and echoes the request. With no
 * MD5, both service forms hand back the same bytes. So each test compares the int form's buffer
 * directly with the byte form's reply.
 */
package kr.co.elviren.pos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import van.VanServer;

class PosClientTest {
	private static final String HOST = "localhost";

	// a 208-byte head and a 12-byte tail
	private final byte[] req = String.format("%-220s", "0100 approve 1000 won").getBytes();

	private static int van(boolean fixed) throws IOException {
		// The thread is a daemon that is never closed, so it keeps serving until the JVM exits.
		ServerSocket server = new ServerSocket(0);
		new VanServer(server, "002", fixed).start();
		return server.getLocalPort();
	}

	@Test
	void lengthPrefixedReplyThroughBothForms() throws Exception {
		int port = van(false);
		byte[] reply = new PosClient().service(HOST, port, req);
		// the total length in 4 digits, then the request
		assertEquals("0224", new String(reply, 0, 4));
		assertArrayEquals(req, Arrays.copyOfRange(reply, 4, reply.length));

		byte[] resp = new byte[300];
		assertEquals(1, new PosClient().service(HOST, port, req, resp));
		// The int form copies the whole 224-byte reply and leaves the other 76 bytes of resp zero.
		assertArrayEquals(Arrays.copyOf(reply, 300), resp);
	}

	@Test
	void fixedReplyThroughBothForms() throws Exception {
		int port = van(true);
		byte[] reply = new PosClient().service(HOST, port, req);
		// In the fixed form the request is zero-padded to 480 bytes, with no digits and no MD5.
		assertArrayEquals(Arrays.copyOf(req, 480), reply);

		byte[] resp = new byte[480];
		assertEquals(1, new PosClient().service(HOST, port, req, resp));
		assertArrayEquals(reply, resp);
	}

	@Test
	void errorCodes() throws Exception {
		// no server listening
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		// Freed before the call, so nothing listens there and the connect fails.
		closed.close();
		assertEquals("-1", new String(new PosClient().service(HOST, port, req)));
		assertEquals(-1, new PosClient().service(HOST, port, req, new byte[480]));

		// a server that accepts and never answers the key
		try (ServerSocket silent = new ServerSocket(0)) {
			assertEquals("-4", new String(new PosClient().service(HOST, silent.getLocalPort(), req)));
			assertEquals(-4, new PosClient().service(HOST, silent.getLocalPort(), req, new byte[480]));
		}

		// a server that answers the key with bytes that don't decrypt
		try (ServerSocket junk = VanServer.hangingUp(false, req.length)) {
			// 128 zero bytes arrive where the RSA-wrapped key belongs, and the client fails to
			// decrypt them.
			assertEquals("-5", new String(new PosClient().service(HOST, junk.getLocalPort(), req)));
			assertEquals(-5, new PosClient().service(HOST, junk.getLocalPort(), req, new byte[480]));
		}

		// a server that hands over the key, takes the request and hangs up without a reply
		try (ServerSocket mute = VanServer.hangingUp(true, req.length)) {
			// take is req.length, 220, since part 002 sends no MD5: the server reads head and
			// tail, then closes.
			assertEquals("-3", new String(new PosClient().service(HOST, mute.getLocalPort(), req)));
			assertEquals(-3, new PosClient().service(HOST, mute.getLocalPort(), req, new byte[480]));
		}

		// a request shorter than the head
		port = van(false);
		// 100 bytes is under the 208-byte head.
		assertNull(new PosClient().service(HOST, port, new byte[100]));
		assertEquals(-9, new PosClient().service(HOST, port, new byte[100], new byte[480]));
	}

	@Test
	void isNumber() {
		assertTrue(PosClient.isNumber("0480"));
		assertFalse(PosClient.isNumber("04a0"));
		// '/' sits just below '0', testing the lower edge.
		assertFalse(PosClient.isNumber('/'));
	}
}
