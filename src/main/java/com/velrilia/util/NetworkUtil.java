/*
 * Reads the device's connection state: whether the active network is a connected Wi-Fi one, which
 * generation a mobile subtype belongs to, and which carrier the SIM reports. The methods are
 * independent, and each gets the system service it needs from the given context.
 */
package com.velrilia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which reads as false
		// here, and a Wi-Fi network that is still connecting is false too.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Generation of a mobile network subtype (NetworkInfo.getSubtype()): "2G", "3G", "4G" or
	 * "unknown".
	 */
	public static String getNetworkClass(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		// Subtypes not listed above, such as NETWORK_TYPE_UNKNOWN, fall through to "unknown".
		default:
			return "unknown";
		}
	}

	/**
	 * Carrier of the SIM, named from its MCC+MNC code; the SIM's own operator name for other
	 * codes.
	 */
	public static String getOperators(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String code = tm.getSimOperator();
		// Keeps the equals chain below from failing on null; an empty code matches no listed
		// carrier and falls through to the SIM's own operator name.
		if (code == null) {
			code = "";
		}
		if (code.equals("46000") || code.equals("46002") || code.equals("46007")) {
			return "中国移动";
		} else if (code.equals("46001") || code.equals("46006")) {
			return "中国联通";
		} else if (code.equals("46003") || code.equals("46005") || code.equals("46011")) {
			return "中国电信";
		}
		return tm.getSimOperatorName();
	}
}
