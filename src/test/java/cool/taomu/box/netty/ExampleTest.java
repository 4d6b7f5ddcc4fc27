package cool.taomu.box.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.ProvisionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExampleTest {
	static String port;

	static String freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "" + socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		port = freePort();
		Example.main(new String[] { "server", port });
	}

	@Test(timeout = 10000)
	public void serverAnswersEachLineUpperCased() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
			socket.getOutputStream().write("hi\n".getBytes());
			assertEquals("HI", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
	}

	@Test(expected = BindException.class)
	public void startOnBoundPortThrows() {
		Example.main(new String[] { "server", port });
	}

	@Test(timeout = 10000)
	public void clientPrintsEachAnswer() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Example.main(new String[] { "client", port, "hello", "world" });
		} finally {
			System.setOut(out);
		}
		assertEquals("HELLO\nWORLD\n", printed.toString());
	}

	@Test
	public void clientWithNothingListeningThrows() throws Exception {
		try {
			Example.main(new String[] { "client", freePort(), "hello" });
			fail();
		} catch (ProvisionException e) {
			assertTrue(e.getCause() instanceof ConnectException);
		}
	}
}
