/*
 * Starts the example server once on a free port, then checks four things: it upper-cases a line
 * sent over a raw socket, a second start on the same port fails, the client prints each answer,
 * and a client with no listener fails. The failing runs go through thrownAndEnded so threads left
 * behind by a failed start finish before the assertion.
 */
package cool.taomu.box.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExampleTest {
	/**
	 * Set once before any test and kept as text because it is passed straight into main's
	 * arguments.
	 */
	static String port;

	static String freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed on return, so the port is
		// free again but could be taken before use.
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

	/** What the example throws, once its new threads end. */
	static Throwable thrownAndEnded(String... args) throws Exception {
		// Threads alive before the call are recorded so that only those started by the example get
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Throwable thrown = null;
		try {
			Example.main(args);
		} catch (Throwable e) {
			thrown = e;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// Each new thread is waited on; one that never ends is caught by the test's
				// 10-second timeout.
				thread.join();
			}
		}
		return thrown;
	}

	@Test(timeout = 10000)
	public void startOnBoundPortThrowsAndEnds() throws Exception {
		// The server from the class setup already holds this port, so a second bind must fail.
		assertTrue(thrownAndEnded("server", port) instanceof BindException);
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

	@Test(timeout = 10000)
	public void clientWithNothingListeningThrowsAndEnds() throws Exception {
		// Nothing listens on a freshly freed port, so the connection is refused and the
		// ConnectException arrives as the cause of what main throws.
		assertTrue(thrownAndEnded("client", freePort(), "hello").getCause() instanceof ConnectException);
	}
}
