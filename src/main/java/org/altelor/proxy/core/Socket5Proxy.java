package org.altelor.proxy.core;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altelor.proxy.BaseApplication;

//============================================================================================================================
// SOCKS5 server on 127.0.0.1:1080 (where tun2socks sends its connections); each connection is opened
// through the upstream HTTP proxy that the configuration page names, with an HTTP CONNECT request.

public class Socket5Proxy
{
	//========================================================================================================================

	private static final Pattern UPSTREAM = Pattern.compile("([\\w.-]+):(\\d{1,5})");

	// One listener serves the process, so a later start (of a new service) does not bind 1080 again:
	// it only hands new connections to the proxy that started last.
	private static ServerSocket          server;
	/**
	 * Volatile because the accept thread reads it without the lock.
	 */
	private static volatile Socket5Proxy current;

	private volatile String              html;

	//========================================================================================================================

	public void setHtml(String html)
	{
		this.html = html;
	}

	//========================================================================================================================
	// 启动代理
	public void start() throws IOException
	{
		// The lock keeps two starts from both binding 1080.
		synchronized (Socket5Proxy.class)
		{
			current = this;
			if (server == null)
			{
				server = new ServerSocket(1080, 50, InetAddress.getByName("127.0.0.1"));
				new Thread(Socket5Proxy::accept, "Socket5Proxy").start();
			}
		}
	}

	//========================================================================================================================

	private static void accept()
	{
		try
		{
			while (true)
			{
				Socket client = server.accept();
				// Read once per connection, so a connection keeps the proxy and page it was
				// accepted with even when a later start replaces current.
				Socket5Proxy proxy = current;
				new Thread(() -> proxy.serve(client), "Socket5Proxy-" + client.getPort()).start();
			}
		}
		catch (IOException e)
		{
			BaseApplication.writeLog("Socket5Proxy stopped: %s", e.toString());
		}
	}

	//========================================================================================================================

	private void serve(Socket client)
	{
		try (Socket c = client)
		{
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			in.readUnsignedByte();                          // version 5
			in.readFully(new byte[in.readUnsignedByte()]);  // the offered methods: no authentication is used
			out.write(new byte[]{5, 0});
			byte[] request = new byte[4];                   // version, command, reserved, address type
			in.readFully(request);
			byte[] address;
			// Type 1 is IPv4 with 4 bytes; type 3 is a name after a length byte; anything else,
			// IPv6 included, gets status 8.
			if (request[3] == 1)
				address = new byte[4];
			else if (request[3] == 3)
				address = new byte[in.readUnsignedByte()];
			else
			{
				reply(out, 8);                              // address type not supported
				return;
			}
			in.readFully(address);
			// Names are passed on unresolved, so the upstream proxy resolves them.
			String host = request[3] == 1 ? InetAddress.getByAddress(address).getHostAddress() : new String(address, StandardCharsets.US_ASCII);
			// The port is two big-endian bytes: 0x1F 0x90 gives 8080.
			String target = host + ":" + in.readUnsignedShort();
			// The command is checked only after the whole request is read, so the reply never
			// overlaps unread request bytes.
			if (request[1] != 1)
			{
				reply(out, 7);                              // only CONNECT
				return;
			}
			Socket upstream;
			try
			{
				upstream = connect(target);
			}
			catch (IOException e)
			{
				// Status 1 is a general failure; rethrowing logs it, and the try-with-resources
				// closes the client.
				reply(out, 1);
				throw e;
			}
			reply(out, 0);
			// This thread copies client to upstream, and back copies the other way; join holds the
			// client socket open until both finish.
			Thread back = new Thread(() -> relay(upstream, c, false));
			back.start();
			relay(c, upstream, true);
			back.join();
		}
		catch (Exception e)
		{
			BaseApplication.writeLog("SOCKS5 connection failed: %s", e.toString());
		}
	}

	//========================================================================================================================

	private static void reply(OutputStream out, int status) throws IOException
	{
		out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
	}

	//========================================================================================================================
	// Opens a tunnel to target through the first host:port that the page names.
	private Socket connect(String target) throws IOException
	{
		// With no page, valueOf gives "null", which names no host:port, so the connection fails.
		Matcher upstream = UPSTREAM.matcher(String.valueOf(html));
		if (!upstream.find())
			throw new IOException("the page names no upstream proxy");
		Socket socket = new Socket(upstream.group(1), Integer.parseInt(upstream.group(2)));
		try
		{
			socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			// The head is read a byte at a time, so that no byte of the tunnel is taken with it.
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0)
			{
				int b = in.read();
				if (b < 0)
					throw new EOFException("upstream proxy closed");
				head.append((char) b);
			}
			String status = head.substring(0, head.indexOf("\r\n"));
			// Accepts "HTTP/1.0 200" or "HTTP/1.1 200 Connection established"; a 403 fails here
			// and the client gets status 1.
			if (!status.matches("HTTP/1\\.[01] 200( .*)?"))
				throw new IOException("upstream proxy answered " + status);
			return socket;
		}
		catch (IOException e)
		{
			// On success the open socket passes to the caller, which closes it through relay.
			socket.close();
			throw e;
		}
	}

	//========================================================================================================================
	// Copies from one side to the other until either side closes, then closes both.
	private static void relay(Socket from, Socket to, boolean towardsDestination)
	{
		byte[] buffer = new byte[8192];
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
				// Counted after each write: client to upstream is sent, upstream to client is
				// received.
				if (towardsDestination)
					LocalVpnService.Instance.onSendByte(n);
				else
					LocalVpnService.Instance.onReceivedByte(n);
			}
		}
		catch (IOException e)
		{
			// the other side closed
		}
		finally
		{
			try
			{
				// Closing both makes the opposite relay's read fail, so it ends too.
				from.close();
				to.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
