package org.altelor.proxy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altelor.proxy.BaseApplication;
import org.altelor.proxy.R;
import org.altelor.proxy.shadows.ShadowVpnServiceBuilder;
import org.altelor.proxy.utils.ToolUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

// The page server, the upstream HTTP proxy and the destination (an echo server) run on loopback.
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest
{
	interface Handler
	{
		void handle(Socket socket) throws Exception;
	}

	private final List<String> tunnels = new CopyOnWriteArrayList<>();  // "upstream port -> CONNECT target"
	/**
	 * Read by upstream threads; a test switches it to a failure to make CONNECT fail.
	 */
	private volatile String upstreamAnswer = "200 Connection established";
	/**
	 * Null makes the page server answer 404, so fetching the page fails.
	 */
	private volatile String page;
	private HttpServer pages;
	private ServerSocket upstream;
	private ServerSocket destination;
	private ServiceController<LocalVpnService> controller;
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception
	{
		ShadowVpnServiceBuilder.established = null;
		// The destination echoes every byte back, so a relay can be checked by reading what was
		// written.
		destination = serve(socket -> socket.getInputStream().transferTo(socket.getOutputStream()));
		upstream = serve(this::tunnel);
		// The only host:port in this text is the upstream, which the proxy's pattern picks out.
		page = "<p>Proxy 127.0.0.1:" + upstream.getLocalPort() + "</p>";
		pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", exchange -> {
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer no body follows; the 404 case makes URL.openStream
			// throw FileNotFoundException.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		pages.start();
		ToolUtils.PAGE_URL = "http://127.0.0.1:" + pages.getAddress().getPort() + "/proxy.html";
	}

	@After
	public void tearDown() throws Exception
	{
		if (controller != null)
		{
			// Stops the VPN before destroying, so nothing keeps running into the next test.
			controller.get().disconnectVPN();
			controller.destroy();
		}
		pages.stop(0);
		upstream.close();
		destination.close();
	}

	private static ServerSocket serve(Handler handler) throws Exception
	{
		// Port 0 takes a free ephemeral port, read back through getLocalPort.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					new Thread(() -> {
						// Closing the socket when the handler returns or throws ends the peer's
						// connection too.
						try (socket)
						{
							handler.handle(socket);
						}
						catch (Exception e)
						{
							// the peer closed
						}
					}).start();
				}
			}
			catch (Exception e)
			{
				// the test closed the server
			}
		}).start();
		return server;
	}

	// The upstream HTTP proxy: answers CONNECT with upstreamAnswer and, on 200, relays to the target.
	private void tunnel(Socket socket) throws Exception
	{
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
		// In "CONNECT localhost:5000 HTTP/1.1" the second word is the target.
		String target = head.toString().split(" ")[1];
		// The local port tells which upstream server took the request, as in "41000 ->
		// localhost:5000".
		tunnels.add(socket.getLocalPort() + " -> " + target);
		socket.getOutputStream().write(("HTTP/1.1 " + upstreamAnswer + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		if (!upstreamAnswer.startsWith("200")) return;
		// Always dials loopback; only the port is taken from the target.
		try (Socket out = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(target.split(":")[1])))
		{
			// Relays destination to client on its own thread while this thread relays client to
			// destination.
			new Thread(() -> {
				try
				{
					out.getInputStream().transferTo(socket.getOutputStream());
				}
				catch (Exception e)
				{
					// closed
				}
			}).start();
			in.transferTo(out.getOutputStream());
		}
	}

	// Sends a SOCKS5 request to the proxy on 127.0.0.1:1080 and returns the reply's status.
	private static int socks(Socket client, int command, String host, int port) throws Exception
	{
		OutputStream out = client.getOutputStream();
		DataInputStream in = new DataInputStream(client.getInputStream());
		out.write(new byte[]{5, 1, 0});
		// Reads version and chosen method together; the low byte must be 0, no authentication.
		assertEquals(0, in.readUnsignedShort() & 0xff);
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		// A dotted number becomes an IPv4 address of 4 bytes; any other host is sent as a name.
		byte[] address = host.matches("[\\d.]+") ? InetAddress.getByName(host).getAddress() : name;
		// Reference equality tells which array was chosen: type 3 for a name, type 1 for IPv4.
		out.write(new byte[]{5, (byte) command, 0, (byte) (address == name ? 3 : 1)});
		if (address == name) out.write(name.length);
		out.write(address);
		// The port goes big-endian: 8080 is 0x1F90, sent as 0x1F, 0x90.
		out.write(new byte[]{(byte) (port >> 8), (byte) port});
		byte[] reply = new byte[10];
		in.readFully(reply);
		// The second byte of the fixed 10-byte reply is the status.
		return reply[1];
	}

	// Android starts the service; a null prepare result is the user's consent.
	private LocalVpnService create(Intent prepareResult)
	{
		// With a null prepare result, VpnService.prepare reports that consent is already given.
		ShadowVpnService.setPrepareResult(prepareResult);
		controller = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
		return controller.get();
	}

	private LocalVpnService start() throws Exception
	{
		create(null);
		// Both must hold: the log line comes from the service and running from the engine thread.
		await("connected", () -> logged("connected (running)") && Tun2Socks.running != null);
		return controller.get();
	}

	private static boolean logged(String message)
	{
		return ShadowLog.getLogsForTag(BaseApplication.TAG).stream().anyMatch(log -> log.msg.contains(message));
	}

	private static void await(String what, Callable<Boolean> done) throws Exception
	{
		// 100 polls 100 ms apart, so a condition gets about ten seconds.
		for (int i = 0; i < 100; i++)
		{
			if (done.call()) return;
			Thread.sleep(100);
		}
		fail(what);
	}

	private String bigText()
	{
		Notification notification = shadowOf(notifications).getNotification(3);
		// An empty string lets startsWith checks simply fail and be retried until the notification
		// exists.
		return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void connectEstablishesTheInterfaceAndStartsTun2Socks() throws Exception
	{
		start();
		assertEquals(List.of("address 26.26.26.1/24", "route 0.0.0.0/0", "disallowed org.altelor.proxy"), ShadowVpnServiceBuilder.established);
		// The file descriptor varies, so only MTU, address, mask and SOCKS address are compared.
		assertTrue(Tun2Socks.running, Tun2Socks.running.endsWith(" 1500 26.26.26.2 255.255.255.0 127.0.0.1:1080"));
		assertTrue(LocalVpnService.IsRunning);
	}

	@Test
	public void connectReportsDisconnectedWhenThePageCantBeFetched() throws Exception
	{
		page = null;
		create(null);
		// The 404 surfaces as FileNotFoundException, and no interface may be established.
		await("reported", () -> logged("disconnected (stopped)") && logged("Fatal error: java.io.FileNotFoundException"));
		assertNull(ShadowVpnServiceBuilder.established);
	}

	@Test
	public void relaysThroughTheUpstreamProxyAndCountsTheBytes() throws Exception
	{
		start();
		try (Socket client = new Socket("127.0.0.1", 1080))
		{
			assertEquals(0, socks(client, 1, "localhost", destination.getLocalPort()));
			client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
			assertEquals("ping", new String(client.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
		}
		// Exactly one tunnel, opened through the upstream that the page names.
		assertEquals(List.of(upstream.getLocalPort() + " -> localhost:" + destination.getLocalPort()), tunnels);
		// "ping" is 4 bytes each way, which formatSize shows as "4 B".
		await("counted", () -> bigText().startsWith("Sent 4 B") && bigText().contains("Received 4 B"));
	}

	@Test
	public void socksClientsGetAFailureReply() throws Exception
	{
		start();
		// Set after start so the connect succeeds and only the later CONNECT is refused.
		upstreamAnswer = "403 Forbidden";
		try (Socket client = new Socket("127.0.0.1", 1080))
		{
			// A refused CONNECT gives SOCKS status 1, yet the request still reached the upstream.
			assertEquals(1, socks(client, 1, "127.0.0.1", destination.getLocalPort()));
		}
		assertEquals(List.of(upstream.getLocalPort() + " -> 127.0.0.1:" + destination.getLocalPort()), tunnels);
		try (Socket client = new Socket("127.0.0.1", 1080))
		{
			// Command 2 is refused with 7 before any upstream is contacted.
			assertEquals(7, socks(client, 2, "localhost", destination.getLocalPort()));  // BIND
		}
	}

	@Test
	public void postsTheTrafficNotificationEachSecond() throws Exception
	{
		LocalVpnService service = start();
		await("notified", () -> shadowOf(notifications).getNotification(3) != null);
		service.onSendByte(1536);
		// 1536 / 1024 = 1.5, shown as "1.50 KB".
		await("counted", () -> bigText().startsWith("Sent 1.50 KB"));
		Notification notification = shadowOf(notifications).getNotification(3);
		assertEquals(context.getString(R.string.statusline_id), notification.getChannelId());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Up .+ B/s, down .+ B/s"));
	}

	@Test
	public void refreshHandsTheNewPageToTheProxyAndOnlyLogsAFailure() throws Exception
	{
		LocalVpnService service = start();
		ServerSocket second = serve(this::tunnel);
		page = "<p>Proxy localhost:" + second.getLocalPort() + "</p>";
		// Runs the refresh on the test thread instead of waiting for its timer.
		service.new UPRefreshTask().run();
		// Retries until a SOCKS connection is tunnelled through the second upstream, proving the
		// proxy got the new page.
		await("refreshed", () -> {
			try (Socket client = new Socket("127.0.0.1", 1080))
			{
				socks(client, 1, "localhost", destination.getLocalPort());
			}
			return tunnels.get(tunnels.size() - 1).startsWith(second.getLocalPort() + " ");
		});
		// A failed refresh must only log and leave the VPN running.
		page = null;
		service.new UPRefreshTask().run();
		await("logged", () -> logged("自动更新失败: java.io.FileNotFoundException"));
		assertTrue(LocalVpnService.IsRunning);
		second.close();
	}

	@Test
	public void disconnectStopsTheServiceAndASecondStartConnectsAgain() throws Exception
	{
		LocalVpnService service = start();
		LocalVpnService.Instance.disconnectVPN();
		assertNull(Tun2Socks.running);
		assertFalse(LocalVpnService.IsRunning);
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertTrue(logged("disconnected (stopped)"));
		assertNull(shadowOf(notifications).getNotification(3));

		// Clears the first run's "connected (running)" so start() waits for the new one.
		ShadowLog.clear();
		// A second start must serve port 1080 again, through the new service.
		start();
		try (Socket client = new Socket("127.0.0.1", 1080))
		{
			assertEquals(0, socks(client, 1, "localhost", destination.getLocalPort()));
		}
		// Destroying alone must also stop tun2socks.
		controller.destroy();  // as when the system revokes the VPN, without disconnectVPN
		assertNull(Tun2Socks.running);
	}

	@Test
	public void disconnectWhileWaitingForConsentStartsNothing() throws Exception
	{
		// A non-null prepare result means consent is still pending, so the startup thread keeps
		// waiting.
		LocalVpnService service = create(new Intent());
		Field field = LocalVpnService.class.getDeclaredField("m_VPNThread");
		field.setAccessible(true);
		Thread startup = (Thread) field.get(service);
		// TIMED_WAITING shows the startup thread is in its timed wait for consent.
		await("waiting", () -> startup.getState() == Thread.State.TIMED_WAITING);
		service.disconnectVPN();
		// Consent now arrives after the disconnect, so a thread that ignored the disconnect would
		// go on to establish the interface.
		ShadowVpnService.setPrepareResult(null);
		startup.join(5000);
		assertFalse(startup.isAlive());
		assertNull(ShadowVpnServiceBuilder.established);
		assertTrue(logged("disconnected (stopped)"));
	}
}
