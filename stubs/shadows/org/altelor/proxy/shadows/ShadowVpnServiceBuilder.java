// Stand-in for the device's tun interface under Robolectric, whose VpnService.Builder can't run on the JVM:
// it keeps what it was asked and establishes an end of a pipe in place of the tun device.
package org.altelor.proxy.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder
{
	// What the last established interface was asked for, or null when none was established.
	public static List<String> established;

	private final List<String> asked = new ArrayList<>();

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength)
	{
		asked.add("address " + address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength)
	{
		asked.add("route " + address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName)
	{
		asked.add("disallowed " + packageName);
		return builder;
	}

	/**
	 * Never gives null here, unlike Android, which gives null for an app that is not prepared.
	 */
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException
	{
		established = asked;
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		pipe[1].close();
		return pipe[0];
	}
}
