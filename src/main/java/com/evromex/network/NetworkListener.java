/*
 * Callbacks the engine sends per queue type; onNetworkCheckCached returning nonzero skips the
 * download.
 */
package com.evromex.network;

public interface NetworkListener
{
	public void onNetworkDataReceived( NetworkResponse resp );

	public void onNetworkDataReady( NetworkResponse resp, int cur, int max );

	public void onNetworkError( NetworkResponse resp );

	public int onNetworkCheckCached( NetworkRequest req );
}
