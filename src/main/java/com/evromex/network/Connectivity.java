package com.evromex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Describes the active network connection for analytics.
 */
public class Connectivity
{
	/**
	 * The active network's info, or null when there is none.
	 */
	public static NetworkInfo getNetworkInfo( Context context )
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * The speed class of a connection from its ConnectivityManager type and TelephonyManager
	 * subtype: "WiFi", "Ethernet", or the mobile generation "2G" to "5G"; anything else is
	 * "Unknown".
	 */
	public static String getConnectionSpeedType( int type, int subtype )
	{
		switch ( type )
		{
			case ConnectivityManager.TYPE_WIFI:
				return "WiFi";
			case ConnectivityManager.TYPE_ETHERNET:
				return "Ethernet";
			case ConnectivityManager.TYPE_WIMAX:
				return "4G";
			case ConnectivityManager.TYPE_MOBILE:
				break;
			default:
				return "Unknown";
		}

		switch ( subtype )
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "Unknown";
		}
	}
}
