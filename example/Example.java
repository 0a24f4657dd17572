// Sends a short text to a VAN server through PosClient, with both service forms, and prints
// what each returns. Run it against a part's built classes, e.g. against the stand-in:
//   java -cp 001_pos/target/classes:seed/target/classes example/Example.java localhost 9000 "hello"
import java.util.Arrays;

import kr.co.elviren.pos.PosClient;

public class Example {
	public static void main(String[] args) {
		String host = args[0];
		int port = Integer.parseInt(args[1]);

		// PosClient needs at least its request head: 240 bytes covers both parts
		byte[] req = new byte[240];
		Arrays.fill(req, (byte) ' ');
		byte[] text = args[2].getBytes();
		System.arraycopy(text, 0, req, 0, text.length);

		byte[] reply = new PosClient().service(host, port, req);
		System.out.println("service(ip, port, req):       " + (reply == null ? null : "[" + new String(reply).trim() + "]"));

		byte[] resp = new byte[1024];
		int rc = new PosClient().service(host, port, req, resp);
		System.out.println("service(ip, port, req, resp): " + rc + " [" + new String(resp).trim() + "]");
	}
}
