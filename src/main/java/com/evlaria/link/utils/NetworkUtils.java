/*
 * Static helpers that ask ConnectivityManager about mobile, Wi-Fi or any network state, and scan
 * NetworkInterface for a local IP address. Each check returns false, and the address lookup an
 * empty string, when the service or a matching network is missing.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
	
	/**
	 * True for a mobile connection that is connected or still connecting, regardless of Wi-Fi.
	 */
	public static boolean is3g(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobNetInfo != null) {
				if (mobNetInfo.isConnectedOrConnecting()) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo can return null on devices without Wi-Fi.
			if (info != null && info.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Checks if is network available.
	 * 
	 * @param context
	 *            the context
	 * @return true, if is network available
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// A network that is still connecting counts as available, so a true result
					// does not mean traffic can flow yet.
					if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
						return true;
					}
				}
			}

		}

		return false;
	}

	/**
	 * Returns the first non-loopback address of the requested family in interface order,
	 * upper-cased; any exception during the scan gives an empty string.
	 */
	public static String getIPAddress(boolean isIpV4) {
		String ipv4 = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				List<InetAddress> interfaceAddresses = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress ip : interfaceAddresses) {
					if (!ip.isLoopbackAddress()) {
						String ip4add = ip.getHostAddress().toUpperCase();
						boolean isipv4 = InetAddressUtils.isIPv4Address(ip4add);
						if (isIpV4) {
							if (isipv4) {
								ipv4 = ip4add;
								return ipv4;
							}
						} else {
							if (!isipv4) {
								// For example "fe80::1%wlan0" becomes "FE80::1%WLAN0" after
								// upper-casing and then "FE80::1" once the zone suffix is cut.
								int delim = ip4add.indexOf('%'); // drop IPv6 zone suffix
								ip4add = delim < 0 ? ip4add : ip4add.substring(0, delim);
								ipv4 = ip4add;
								return ipv4;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ipv4 = "";
		}

		return ipv4;
	}

}
