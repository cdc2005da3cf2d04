// Stand-in for the native tun2socks engine, a user-space TCP/IP stack that turns the tun interface's
// packets into SOCKS connections. It is not rebuilt: runTun2Socks only blocks until terminateTun2Socks.
package org.altelor.proxy.core;

public class Tun2Socks
{
	private static final Object lock = new Object();
	private static boolean terminated;

	// What the running engine was started with, or null when none runs.
	public static volatile String running;

	public static void runTun2Socks(int vpnInterfaceFileDescriptor, int vpnInterfaceMTU, String vpnIpAddress, String vpnNetMask, String socksServerAddress)
	{
		synchronized (lock)
		{
			running = vpnInterfaceFileDescriptor + " " + vpnInterfaceMTU + " " + vpnIpAddress + " " + vpnNetMask + " " + socksServerAddress;
			try
			{
				while (!terminated) lock.wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			terminated = false;
			running = null;
		}
	}

	public static void terminateTun2Socks()
	{
		synchronized (lock)
		{
			terminated = true;
			lock.notifyAll();
		}
	}
}
