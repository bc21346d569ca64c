/*
 * Builds a device string from a network interface's hardware address and returns its HMAC-MD5 as
 * lowercase hex. getMacAddress maps each interface name to a colon-separated upper-case MAC,
 * getMacAddressStringOS6 prefers wlan0 to eth0 and prefixes MAC:, and get passes that string with
 * the caller's key to getHashStr. One static builder is shared by the string helpers.
 */
package com.obririx.sys;

import android.content.Context;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash {
	private final static String ALGORISM = "HmacMD5";
	/**
	 * Shared by getMacString and getMacAddressStringOS6, so the interface map has to be built
	 * before the latter resets it.
	 */
	private static StringBuilder mStringBuilder = new StringBuilder();

	public static String getMacAddressStringOS6() {
		Map<String, String> macAddrMap = GetDeviceHash.getMacAddress();

		// Reset only after getMacAddress returns, because getMacString reused this builder while
		// the map was built.
		mStringBuilder.setLength(0);
		String wifiMacAddr = "";
		String etherMacAddr = "";
		for (Map.Entry<String, String> entry : macAddrMap.entrySet()) {
			// HashMap order is unspecified, so eth0 is kept only if it comes before wlan0; finding
			// wlan0 ends the scan. With neither interface, the result is just MAC:.
			if (entry.getKey().equals("wlan0")) {
				wifiMacAddr = entry.getValue();
				break;
			}
			if (entry.getKey().equals("eth0")) {
				etherMacAddr = entry.getValue();
			}
		}

		mStringBuilder.append("MAC:");
		if (wifiMacAddr != null && !wifiMacAddr.isEmpty()) {
			mStringBuilder.append(wifiMacAddr);
		} else if (etherMacAddr != null && !etherMacAddr.isEmpty()) {
			mStringBuilder.append(etherMacAddr);
		}
		return mStringBuilder.toString();
	}

	public static Map<String, String> getMacAddress() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			List<NetworkInterface> nifs = Collections
					.list(NetworkInterface.getNetworkInterfaces());

				for (NetworkInterface nif : nifs) {
					String name = nif.getName();
					if (name != null) {
						byte[] mac = nif.getHardwareAddress();
						if (mac != null) {
							String address = getMacString(mac);
							map.put(name, address);
						} else {
							// An interface without a hardware address maps to null, which
							// getMacAddressStringOS6 treats as absent.
							map.put(name, null);
						}

					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap<String, String>();
		}

		return map;
	}

	private static String getMacString(byte[] mac) {
		mStringBuilder.setLength(0);
		for (int i = 0; i < mac.length; i++) {
			// %02X on a byte prints two unsigned upper-case digits, so the bytes 0x00, 0x1A, 0xFF
			// give 00:1A:FF.
			mStringBuilder.append(String.format("%02X", mac[i]));
			if (i < mac.length - 1) {
				mStringBuilder.append(":");
			}
		}
		return (mStringBuilder.toString());
	}

	private String raw2str (byte[] data) {
		String ststr = new String();

		for (int i=0; i<data.length; i++) {
			// Lower case with no separators, so a 16-byte MD5 result becomes 32 characters.
			ststr += String.format("%02x", data[i]);
		}

		return ststr;
	}

	private String getHashStr (String str, String key) {
		SecretKeySpec secrKey = new SecretKeySpec(key.getBytes(), ALGORISM);
		Mac mac;

		try {
			mac = Mac.getInstance(ALGORISM);
			mac.init(secrKey);

			return raw2str(mac.doFinal(str.getBytes()));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// Reached only when the algorithm or the key is rejected; callers then get an empty
		// string.
		return "";
	}

	public String get(Context context, String key) {
		return getHashStr(getMacAddressStringOS6(), key);

	}
}
