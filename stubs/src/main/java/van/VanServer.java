/*
 * Stand-in of the card VAN server: the real payment network is not rebuilt here. It plays the
 * server's side of PosClient's protocol for real (RSA key exchange and MD5 from the JDK, SEED from
 * BouncyCastle's SEEDEngine) and answers with the request it received and decrypted (an echo),
 * either length-prefixed or in the fixed 480-byte form. It sends the key and the reply each in two
 * pieces a moment apart, as a network may hand them on. It approves nothing.
 * hangingUp(...) gives the tests of the error paths a server that fails on the key or sends no reply.
 *
 * Usage: VanServer <port> <001|002> <length|fixed>
 */
package van;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.DigestException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class VanServer extends Thread {
	private static final int RESP_LEN = 480;

	private final ServerSocket server;
	private final int reqLen;
	private final int hashLen;
	private final boolean fixed;

	public VanServer(ServerSocket server, String part, boolean fixed) {
		this.server = server;
		this.reqLen = "001".equals(part) ? 240 : 208;
		this.hashLen = "001".equals(part) ? 16 : 0;
		this.fixed = fixed;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("VAN server stand-in on port " + args[0] + ", part " + args[1] + ", " + args[2] + " replies");
		new VanServer(new ServerSocket(Integer.parseInt(args[0])), args[1], "fixed".equals(args[2])).run();
	}

	// one connection after another, until the server socket is closed
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (Exception e) {
				System.out.println("VanServer: " + e);
			}
		}
	}

	private void serve(Socket socket) throws Exception {
		socket.setSoTimeout(4000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();

		byte[] seedKey = new byte[16];
		new SecureRandom().nextBytes(seedKey);
		send(out, wrap(in, seedKey));

		// the head under SEED (with its MD5 in 001), then the rest as it is, in one write
		byte[] head = new byte[reqLen + hashLen];
		in.readFully(head);
		seed(false, seedKey, head, 0);
		if (hashLen > 0 && !MessageDigest.isEqual(md5(Arrays.copyOf(head, reqLen)), Arrays.copyOfRange(head, reqLen, head.length)))
			throw new DigestException("request md5 error");
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(head, 0, reqLen);
		socket.setSoTimeout(300);
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;)
				request.write(buf, 0, n);
		} catch (SocketTimeoutException e) {
			// the request carries no length: it ends when nothing more comes
		}
		byte[] body = request.toByteArray();

		// length-prefixed: 4 digits (the total), then SEED(body [+ MD5 of digits and body]);
		// fixed: SEED(body padded to 480 [464 + MD5 of those])
		byte[] digits = fixed ? new byte[0] : String.format("%04d", 4 + body.length + hashLen).getBytes("US-ASCII");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(digits);
		reply.write(fixed ? Arrays.copyOf(body, RESP_LEN - hashLen) : body);
		if (hashLen > 0)
			reply.write(md5(reply.toByteArray()));
		byte[] bytes = reply.toByteArray();
		seed(true, seedKey, bytes, digits.length);
		send(out, bytes);
	}

	// a server for the error paths: it answers the key with zeros, or with a SEED key and then takes
	// take bytes of the request and hangs up without a reply
	public static ServerSocket hangingUp(boolean key, int take) throws IOException {
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] wrapped = wrap(in, new byte[16]);
					s.getOutputStream().write(key ? wrapped : new byte[128]);
					in.readFully(new byte[take]);
				} catch (Exception e) {
					// the client hung up; take the next one
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	// reads the client's RSA modulus, without its sign byte (the exponent is the JDK's default),
	// and returns the SEED key under it
	private static byte[] wrap(DataInputStream in, byte[] seedKey) throws Exception {
		byte[] modulus = new byte[128];
		in.readFully(modulus);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537))));
		return rsa.doFinal(seedKey);
	}

	private static void send(OutputStream out, byte[] bytes) throws Exception {
		out.write(bytes, 0, bytes.length / 2);
		out.flush();
		Thread.sleep(50);
		out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
		out.flush();
	}

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	// whole 16-byte blocks from offset on, each on its own; a shorter tail is left as it is
	private static void seed(boolean encrypt, byte[] key, byte[] data, int offset) {
		SEEDEngine engine = new SEEDEngine();
		engine.init(encrypt, new KeyParameter(key));
		for (int i = offset; i + 16 <= data.length; i += 16)
			engine.processBlock(data, i, data, i);
	}
}
