/*
 * Keeps pending requests in arrival order and starts them as AsyncTask downloads while fewer than
 * the maximum are active. The caller frees a slot by calling onDataDone once per finished request.
 */
package com.evromex.network;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkQueue
{
	private int 		m_activeRequestMax;					// Max requests at once
	private int 		m_activeRequestCount;				// How many active requests
	private List <NetworkRequest> m_queue;

	public NetworkQueue( int maxActive )
	{
		init( maxActive );
	}

	public void uninit()
	{
		m_queue.clear();
	}

	public void add( NetworkRequest element )
	{
		m_queue.add( element );
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void poll( NetworkEngine engine, int contextFilter )
	{
		while ( m_queue.isEmpty() == false )
		{
			if ( m_activeRequestCount >= m_activeRequestMax )
			{
				break;
			}

			// A request whose context is neither -1 nor the engine's current context is removed
			// and dropped without taking a slot. For example, with a maximum of 2 and one active,
			// a matching head starts and the loop stops at the limit.
			NetworkRequest req = m_queue.remove( 0 );

			if ( req.context == -1 || req.context == NetworkEngine.getContext() )
			{
				m_activeRequestCount++;

				NetworkDownloader downloader = new NetworkDownloader( engine );

				downloader.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, req );
			}
		}
	}

	public int getTotalSize()
	{
		return m_activeRequestCount + m_queue.size();
	}

	public void init( int maxActive )
	{
		m_activeRequestMax = maxActive;
		m_activeRequestCount = 0;

		m_queue	= new ArrayList <NetworkRequest>( 32 );
	}

	public void onDataDone()
	{
		m_activeRequestCount--;
	}
}
