/*
 * Bridges native code and NetworkEngine: native code calls JNI_launchRequest, which queues the
 * request on the UI thread, and the engine's listener callbacks pass results back to native keyed
 * by identType. The engine is static, created by onStart and cleared by onStop. A request arriving
 * while it is null is dropped without any signal to native code.
 */
package com.evromex.badlandbrawl;

import android.app.Activity;

import com.evromex.network.NetworkEngine;
import com.evromex.network.NetworkListener;
import com.evromex.network.NetworkRequest;
import com.evromex.network.NetworkResponse;

public class NetworkManager implements NetworkListener
{
	private static String TAG = "BadRoyale";
	private static NetworkEngine m_networkEngine;
	
	public NetworkManager ()
	{
	}
	
	void onStart (Activity activity)
	{
		m_networkEngine = new NetworkEngine (activity);
		m_networkEngine.setListener (0, this);
	}
	
	void onStop ()
	{
		if (m_networkEngine != null)
		{
			m_networkEngine.uninit();
			m_networkEngine = null;
		}
	}
	
	// C++ calls
	public static int JNI_launchRequest (String address, final int httpType, final int queueType, final long identType, final byte[] postData)
	{
		// The request is posted to the UI thread, so the engine check runs later, not here.
		Main.getInstance().runOnUiThread(() -> {
			if (m_networkEngine != null)
			{
				m_networkEngine.addRequest (httpType, queueType, identType, 0, 0, 0, address, postData);
			}
		});

		// Always returns 1 before the request is queued, so it does not report whether it was
		// added.
		return 1;
	}
	
	@Override
	public int onNetworkCheckCached (NetworkRequest req)
	{
		// Native code decides whether cached data serves the request, and its result goes straight
		// back to the engine.
		return nativeCheckCachedData (req.identType);
	}
	
	@Override
	public void onNetworkDataReady (NetworkResponse res, int finished, int total)
	{
		nativeGotNetworkDataReady (res.identType, finished, total);
	}
		
	@Override
	public void onNetworkDataReceived (NetworkResponse res)
	{
		nativeGotNetworkData (res.identType, res.databuffer, res.databufferSize);
	}
	
	@Override
	public void onNetworkError (NetworkResponse res)
	{
		nativeGotNetworkError (res.identType, res.statusCode, res.errorCode);
	}

	// Native functions
	public static native int nativeCheckCachedData (long identType);
	public static native void nativeGotNetworkDataReady (long identType, int finished, int total);
	public static native void nativeGotNetworkData (long identType, byte[] data, int dataSize);
	public static native void nativeGotNetworkError (long identType, int statusCode, int errorCode);
}
