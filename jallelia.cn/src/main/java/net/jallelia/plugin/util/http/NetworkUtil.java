/*
 * Reports the host's first MAC address and its lowercase OS name.
 */
package net.jallelia.plugin.util.http;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

	/**
	 * 第一块有硬件地址的网卡的 MAC 地址，没有时为空串
	 */
	public static String getMACAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// Enumeration order decides which adapter wins; a null enumeration returns the empty
		// string.
		while (interfaces != null && interfaces.hasMoreElements()) {
			byte[] mac = interfaces.nextElement().getHardwareAddress();
			// Interfaces whose hardware address is null or empty are skipped.
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Uppercase hex pairs joined by '-', for example 00-1A-2B-3C-4D-5E.
					sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i] & 0xff));
				}
				return sb.toString();
			}
		}
		return "";
	}

	/**
	 * 小写的操作系统名，如 "windows 10"、"linux"
	 */
	public static String getOSName() {
		return System.getProperty("os.name").toLowerCase();
	}
}
