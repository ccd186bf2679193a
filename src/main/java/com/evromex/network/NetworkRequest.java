package com.evromex.network;

/**
 * One request as NetworkEngine queues it: where it goes, how it is sent and the identifiers its
 * response carries back.
 */
public class NetworkRequest
{
	public int queueType;
	public int httpType;
	public long identType;
	public int identWorkerId;
	public long identDataId;
	public int context;
	public String url;
	public byte[] postData;

	public NetworkRequest( int queueType, int httpType, long identType, int identWorkerId, long identDataId, int context, String url )
	{
		this.queueType = queueType;
		this.httpType = httpType;
		this.identType = identType;
		this.identWorkerId = identWorkerId;
		this.identDataId = identDataId;
		this.context = context;
		this.url = url;
		postData = null;
	}
}
