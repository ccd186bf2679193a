package com.evromex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class NetworkStatus
{
	private static NetworkStatus m_instance = new NetworkStatus();

	public static NetworkStatus getInstance( Context context )
	{
		return m_instance;
	}

	/**
	 * False without a context, a connectivity service or an active network.
	 */
	public boolean isOnline( Context context )
	{
		if ( context == null )
			return false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );

		if ( cm == null )
			return false;

		NetworkInfo info = cm.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}
}
