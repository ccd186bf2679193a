/*
 * Starts one NetworkDownloader task per request on AsyncTask's shared thread pool. It routes their
 * progress, results, errors and cache checks to one listener per queue type, indexed by queueType.
 * The lock, the current context and the user agent are static, so every instance shares them and
 * each init call replaces them. init must run before lock or unlock, since it creates the mutex.
 */
package com.evromex.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkEngine
{
	public static final int	NETWORK_TYPE_HTTP 	= 0;
	public static final int	NETWORK_TYPE_MAP  	= 1;

	public static final int NETWORK_TYPE_AMOUNT = 2;

	private static Lock 	m_mutex;
	private static String TAG = "BadRoyale";

	private NetworkListener	m_listeners[];						// Listeners per queue type
	private static int		m_context;							// When requests arrive, if context doesn't match, skip processing.
	static String 			m_userAgent = "";
	private int 			m_workId;

	public static int getContext()
	{
		return m_context;
	}

	public static String getUserAgent()
	{
		return m_userAgent;
	}

	public NetworkEngine( Context mainContext )
	{
		init( mainContext );
	}

	public static void lock()
	{
		m_mutex.lock();
	}

	public static void unlock()
	{
		m_mutex.unlock();
	}

	public static void setContext( int context )
	{
		m_context = context;
	}

	/**
	 * Takes the user agent from a WebView's default settings and falls back to a fixed string if
	 * that throws. It also replaces the listener array, dropping any listeners set earlier.
	 */
	public void init( Context mainContext )
	{
		m_workId = 1;

		try
		{
			WebView webView = new WebView( mainContext );
			WebSettings webSettings = webView.getSettings();
			String defUserAgent = webSettings.getUserAgentString();
			m_userAgent = defUserAgent;
		}
		catch ( Exception e )
		{
			m_userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.3; en-gb; GT-I9100 Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
		}

		m_listeners 	= new NetworkListener[NETWORK_TYPE_AMOUNT];

		m_mutex		= new ReentrantLock();
	}

	public void uninit()
	{
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startRequest( NetworkRequest req )
	{
		lock();

		NetworkDownloader downloader = new NetworkDownloader( this );

		// A rejected task must not leave the lock held.
		try
		{
			downloader.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, req );
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the id taken before the increment, so ids run 1, 2, 3 after init. The lock keeps
	 * taking the id and submitting the task together.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int addRequest( int httpType, int queueType, long identType, int identWorkerId, long identDataId, int context, String URL, byte[] postData )
	{
		int workId;

		lock();

		workId = m_workId++;
		NetworkRequest order = new NetworkRequest( queueType, httpType, identType, identWorkerId, identDataId, context, URL );
		order.postData = postData;

		NetworkDownloader downloader = new NetworkDownloader( this );

		// A rejected task must not leave the lock held.
		try
		{
			downloader.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, order );
		}
		finally
		{
			unlock();
		}

		return workId;
	}

	/**
	 * Called on the download thread during body reads; queueType must be 0 or 1 to index
	 * m_listeners.
	 */
	public void onDataReady( NetworkResponse response, int downloaded, int total )
	{
		NetworkListener listener = m_listeners[response.queueType];

		if ( listener == null )
			return;

		listener.onNetworkDataReady( response, downloaded, total );
	}

	/**
	 * Errors reach the listener whatever their context. Successful data is dropped when its
	 * context is neither -1 nor m_context, for example context 3 while m_context is 5. The buffer
	 * is cleared afterwards in every case, so listeners must copy what they keep.
	 */
	public void onDataReceived( NetworkResponse response )
	{
		NetworkListener listener = m_listeners[response.queueType];

		if ( listener != null )
		{
			if ( response.statusCode != NetworkResponse.NETWORK_OK )
			{
				listener.onNetworkError( response );
			}
			else
			{
				// Only deliver data if the context matches
				if ( response.context == -1 || response.context == m_context )
					listener.onNetworkDataReceived( response );
			}
		}

		response.clear();
	}


	public void setListener( int type, NetworkListener listener )
	{
		m_listeners[type] = listener;
	}

	public int onCheckCached( NetworkRequest request )
	{
		NetworkListener listener = m_listeners[request.queueType];

		if ( listener != null )
			return listener.onNetworkCheckCached( request );

		// No listener: treat as not cached
		return 0;
	}

}
