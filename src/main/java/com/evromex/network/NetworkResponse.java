/*
 * Carries a request's identity fields back to the listener, together with a status code and the
 * downloaded bytes. statusCode starts at NETWORK_OK, so whoever builds a failed response must set
 * it.
 */
package com.evromex.network;

public class NetworkResponse
{
	public static final int NETWORK_OK = 0;
	public static final int NETWORK_ERROR_HTTP_STATUS = 1;
	public static final int NETWORK_CANCEL = 2;
	public static final int NETWORK_ERROR_TIMEOUT = 4;
	public static final int NETWORK_ERROR_UNKNOWN_HOST = 5;
	
	public static final int NETWORK_ERROR_SSL = 7; // Or any "regular" error
	
	/**
	 * Shares the value 5 with NETWORK_ERROR_UNKNOWN_HOST, and NETWORK_ERROR shares 7 with
	 * NETWORK_ERROR_SSL, so status comparisons treat each pair alike.
	 */
	public static final int NETWORK_INVALID_URL = 5;

	public static final int	NETWORK_ERROR = 7;

	public static final int NETWORK_GOT_FROM_CACHE = 100;
	
	public byte databuffer[];
	public int databufferSize;
	public int statusCode;
	public int errorCode;
	public int queueType;
	public int identWorkerId;
	public long identType;
	public long identDataId;
	public int context;

	public NetworkResponse( int queueType, long identType, int identWorkerId, long identDataId, int context )
	{
		this.queueType = queueType;
		this.identType = identType;
		this.identWorkerId = identWorkerId;
		this.context = context;
		this.identDataId = identDataId;

		statusCode = NETWORK_OK;
		databuffer = null;
		databufferSize = 0;
	}

	public void clear()
	{
		databuffer = null;
		databufferSize = 0;
	}
}
