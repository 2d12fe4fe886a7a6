package com.briridor.virtuososdk.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Names the network provider of a non-cellular connection from the name the network gives the
 * device's own address.
 */
public class Pinger {
	private static final String TAG = Pinger.class.getName();

	public Pinger() {
	}

	/**
	 * @return the domain of the device's address on the network (for example "isp.example"), or
	 *     null when the network names none
	 */
	public String providerfromPing() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = nif.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!(address instanceof Inet4Address)) {
						continue;
					}
					String name = address.getCanonicalHostName();
					int dot = name.indexOf('.');
					if (dot > 0 && !name.equals(address.getHostAddress())) {
						return name.substring(dot + 1);
					}
				}
			}
		} catch (Exception e) {
			CommonUtil.Log.w(TAG, "cannot name the provider", e);
		}
		return null;
	}
}
