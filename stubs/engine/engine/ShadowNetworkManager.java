package engine;

import com.evromex.badlandbrawl.NetworkManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the network callbacks, each journalled.
 * nativeCheckCachedData answers cachedAnswer, which a run may set; 0 means nothing is cached.
 */
@Implements(NetworkManager.class)
public class ShadowNetworkManager
{
	public static volatile int cachedAnswer = 0;

	@Implementation protected static int nativeCheckCachedData(long identType) { Journal.record("nativeCheckCachedData", identType); return cachedAnswer; }
	@Implementation protected static void nativeGotNetworkDataReady(long identType, int finished, int total) { Journal.record("nativeGotNetworkDataReady", identType, finished, total); }
	@Implementation protected static void nativeGotNetworkData(long identType, byte[] data, int dataSize) { Journal.record("nativeGotNetworkData", identType, data, dataSize); }
	@Implementation protected static void nativeGotNetworkError(long identType, int statusCode, int errorCode) { Journal.record("nativeGotNetworkError", identType, statusCode, errorCode); }
}
