/*
 * Runs one HTTP request per AsyncTask and returns the result to a NetworkEngine that it holds only
 * weakly. doInBackground asks the engine whether the request is already cached, then checks
 * connectivity, then calls download. download builds an OkHttp call, reads the whole 2xx body into
 * memory and fills a NetworkResponse. While the body is read, ProgressResponseBody counts bytes,
 * and the listener forwards progress to the engine's onDataReady on the background thread.
 * onPostExecute then passes the final response to onDataReceived on the main thread, except for
 * cache hits.
 */
package com.evromex.network;


import android.app.AlertDialog;
import android.os.AsyncTask;

import com.evromex.badlandbrawl.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class NetworkDownloader extends AsyncTask< NetworkRequest, Void, NetworkResponse>
{
	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * Weak so that a pending task does not keep the engine alive; get() returns null once the
	 * engine is collected, and both callbacks check for that.
	 */
	private WeakReference< NetworkEngine> m_networkEngine = null;
	private static String TAG = "NetworkDownloader";

	public NetworkDownloader( NetworkEngine networkEngine )
	{
		m_networkEngine = new WeakReference< NetworkEngine>( networkEngine );
	}

	/**
	 * Returns true when t_b starts with every byte of t_a; t_b must be at least as long as t_a.
	 */
	private static boolean bufferBeginsWith( byte[] t_a, byte[] t_b )
	{
		for ( int i = 0; i < t_a.length; i++ )
		{
			if ( t_a[i] != t_b[i] )
				return false;
		}

		return true;
	}

	/**
	 * Runs synchronously on the calling thread. The result is NETWORK_OK with databuffer holding
	 * the whole body, or NETWORK_ERROR for a non-2xx status, any Exception or an OutOfMemoryError.
	 */
	public static NetworkResponse download( final NetworkRequest req, final NetworkEngine networkEngine )
	{
		final NetworkResponse response = new NetworkResponse( req.queueType, req.identType, req.identWorkerId, req.identDataId, req.context );

		final ProgressListener listener = new ProgressListener()
		{
			@Override
			public void update( NetworkResponse listenerResponse, long bytesRead, long contentLength, boolean done )
			{
				// When done, contentLength is reported as both current and total, so an unknown
				// length arrives as -1, -1. In-progress updates with an unknown length are
				// skipped.
				if ( done )
				{
					int tLength = (int)contentLength;
					networkEngine.onDataReady( listenerResponse, tLength, tLength );
				}
				else if ( contentLength != -1 )
					networkEngine.onDataReady( listenerResponse, (int)bytesRead, (int)contentLength );
			}
		};

		// A fresh client per call lets the interceptor capture this call's response and listener.
		// It swaps in a body whose reads drive the progress updates.
		OkHttpClient client = new OkHttpClient.Builder()
			.addNetworkInterceptor( new Interceptor()
			{
				@Override
				public Response intercept( Interceptor.Chain chain ) throws IOException
				{
					Response originalResponse = chain.proceed( chain.request() );

					return originalResponse.newBuilder()
						.body( new ProgressResponseBody( response, originalResponse.body(), listener ) )
						.build();
				}
			} )
			.build();

		Request.Builder builder = new Request.Builder();

		builder.url( req.url );
		builder.header( "User-Agent", NetworkEngine.getUserAgent() );
		builder.header( "Pragma", "no-cache" );
		builder.header( "Cache-Control", "no-cache" );
		builder.header( "Expires", "-1" );

		// httpType: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
		if ( req.httpType == 0 )
			builder.get();
		else if ( req.httpType == 1 )
		{
			builder.post( new RequestBody()
			{
			    @Override
			    public MediaType contentType()
			    {
			        // A URL ending in "php" is labelled form data and any other URL JSON; postData
			        // is written as-is, so it must already match that type.
			        if ( req.url.endsWith( "php" ) )
			        	return MediaType.parse( "application/x-www-form-urlencoded" );
			    	else
			    		return MediaType.parse( "application/json" );
			    }

		        @Override
		        public void writeTo( BufferedSink sink ) throws IOException
		        {
		        	sink.write( req.postData );
		        }
			} );
		}
		else if ( req.httpType == 2 )
		{
			builder.put( new RequestBody()
			{
			    @Override
			    public MediaType contentType()
			    {
			    	return MediaType.parse( "application/json" );
			    }

		        @Override
		        public void writeTo( BufferedSink sink ) throws IOException
		        {
		        	sink.write( req.postData );
		        }
			} );
		}
		else if ( req.httpType == 3 )
			builder.delete();

		// An httpType outside 0 to 3 never sets a method, so the request goes out as OkHttp's
		// default GET.
		Request httpRequest = builder.build();

		try
		{
			Response httpResponse = client.newCall( httpRequest ).execute();

			// Only 2xx responses are read. Any other status becomes NETWORK_ERROR and the body is
			// closed unread.
			if ( httpResponse.isSuccessful() )
			{
				// A missing header yields 1048576, and a value that does not parse falls back to
				// the same number.
				String contentLength = httpResponse.header( "Content-Length", String.valueOf( 1048576 ) );

				int contentLengthValue = 1048576;

				try
				{
					contentLengthValue = Integer.valueOf( contentLength );
				}
				catch ( NumberFormatException e )
				{
					contentLengthValue = 1048576;
				}

				InputStream in = httpResponse.body().byteStream();

				// Only presizes the output stream: 0 to 1048575 is used as given, and anything
				// else becomes 1048576. For example, Content-Length 5000 gives 5000, while 3000000
				// gives 1048576 and the stream grows past it.
				int initialSize = ( contentLengthValue >= 0 && contentLengthValue < 1048576 ) ? contentLengthValue : 1048576;

				// Each 8192-byte read passes through ProgressResponseBody, so progress is reported
				// as the data arrives.
				byte[] textBuffer = readStream( in, initialSize, 8192 );

				int bytesReceived = textBuffer.length;

				response.databuffer = textBuffer;
				response.databufferSize = bytesReceived;
				response.statusCode = NetworkResponse.NETWORK_OK;

				in.close();
			}
			else
			{
				response.statusCode = NetworkResponse.NETWORK_ERROR;
				httpResponse.close();
			}
		}
		catch ( OutOfMemoryError e )
		{
			response.databuffer = null;
			response.databufferSize = 0;
			response.statusCode = NetworkResponse.NETWORK_ERROR;
		}
		catch ( Exception e )
		{
			response.statusCode = NetworkResponse.NETWORK_ERROR;
		}

		return response;
	}

	/**
	 * Fills textBuffer from its start, reading at most streamReadAmount bytes per call, and
	 * returns the count: the full buffer length, or less if the stream ended first. For example, a
	 * 10000-byte buffer with 8192 takes reads of 8192 and then up to 1808.
	 */
	public static int fillDownloadBuffer( InputStream in, byte[] textBuffer, int streamReadAmount, int contentLengthMax ) throws IOException
	{
		int bufferLength = textBuffer.length;
		int result;
		int bytesReceived = 0;

		// Stop once the buffer is full; a zero-length read would never reach end of stream
		while ( bytesReceived < bufferLength && ( result = in.read( textBuffer, bytesReceived, Math.min( streamReadAmount, bufferLength - bytesReceived ) ) ) != -1 )
		{
			bytesReceived += result;
		}

		return bytesReceived;
	}

	/**
	 * Reads to end of stream whatever initialSize is; the returned array is exactly as long as the
	 * data, so an empty body gives a zero-length array.
	 */
	private static byte[] readStream( InputStream in, int initialSize, int streamReadAmount ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( initialSize );
		byte[] chunk = new byte[streamReadAmount];
		int result;

		while ( ( result = in.read( chunk, 0, chunk.length ) ) != -1 )
		{
			out.write( chunk, 0, result );
		}

		return out.toByteArray();
	}

	/**
	 * Compares the first four bytes of t_dataBuffer with three fixed start marks; t_dataBuffer
	 * must hold at least four bytes.
	 */
	private static boolean isImageData( NetworkResponse response, byte[] t_dataBuffer )
	{
		byte[] t_startMarkPNGTemp = { (byte)0x89, 0x50, 0x4E, 0x47 };
		byte[] t_startMarkJPGTemp = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0 };
		byte[] t_startMarkGIFTemp = { 0x47, 0x49, 0x46, 0x38 };

		if ( bufferBeginsWith( t_startMarkPNGTemp, t_dataBuffer ) )
			return true;

		if ( bufferBeginsWith( t_startMarkJPGTemp, t_dataBuffer ) )
			return true;

		if ( bufferBeginsWith( t_startMarkGIFTemp, t_dataBuffer ) )
			return true;

		return false;
	}

	/**
	 * Builds the dialog on the UI thread through the Main activity. Any exception while building
	 * or showing it is swallowed, so a failure shows nothing.
	 */
	private static void showPopup( final String t_title, final String t_message, final String t_font )
	{
		Main.getInstance().runOnUiThread( new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	try
		    	{
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder( Main.getInstance(), android.R.style.Theme_Material_Light_Dialog_Alert );
					dlgAlert.setMessage( t_message ).setTitle( t_title ).setCancelable( true );
					AlertDialog alert = dlgAlert.create();
					alert.show();
		    	}
		    	catch ( Exception e )
		    	{
		    	}

		    }
		} );
	}

	/**
	 * Only params[0] is handled. The cache check and the connectivity check can each end the task
	 * early, with NETWORK_GOT_FROM_CACHE or NETWORK_CANCEL, before any network use.
	 */
	@Override
	protected NetworkResponse doInBackground( NetworkRequest... params )
	{
		NetworkRequest req = params[0];

		if ( m_networkEngine != null )
		{
			NetworkEngine networkEngine = m_networkEngine.get();

			if ( networkEngine != null )
			{
				if ( networkEngine.onCheckCached( req ) != 0 )
				{
					NetworkResponse response = new NetworkResponse( req.queueType, req.identType, req.identWorkerId, req.identDataId, req.context );

					response.statusCode = NetworkResponse.NETWORK_GOT_FROM_CACHE;

						return response;
				}
			}
		}

		// Check if we have network connection
		NetworkStatus networkStatus = NetworkStatus.getInstance( Main.getInstance() );
		boolean networkAvailable = networkStatus.isOnline( Main.getInstance() );

		if ( Main.getInstance() == null || networkAvailable == false )
		{
			final NetworkResponse response = new NetworkResponse( req.queueType, req.identType, req.identWorkerId, req.identDataId, req.context );
			response.statusCode = NetworkResponse.NETWORK_CANCEL;

			return response;
		}

		return download( req, m_networkEngine.get() );
	}




	/**
	 * Runs on the main thread. A cancelled task is reported as NETWORK_CANCEL whatever it
	 * produced.
	 */
	@Override
	protected void onPostExecute( NetworkResponse response )
	{
		if ( isCancelled() == true )
			response.statusCode = NetworkResponse.NETWORK_CANCEL;

		if ( response.statusCode == NetworkResponse.NETWORK_GOT_FROM_CACHE )
			return; // Responses served from cache are not passed on.

		if ( m_networkEngine != null )
		{
			NetworkEngine networkEngine = m_networkEngine.get();
			if ( networkEngine != null )
				networkEngine.onDataReceived( response );
		}
	}

	/**
	 * Receives the bytes read so far, the body length (-1 when unknown) and whether the end of
	 * stream was reached.
	 */
	interface ProgressListener
	{
		void update( NetworkResponse response, long bytesRead, long contentLength, boolean done );
	}

	private static class ProgressResponseBody extends ResponseBody
	{
		private final NetworkResponse response;
		private final ResponseBody responseBody;
		private final ProgressListener progressListener;
		private BufferedSource bufferedSource;

		ProgressResponseBody( NetworkResponse response, ResponseBody responseBody, ProgressListener progressListener )
		{
			this.response = response;
			this.responseBody = responseBody;
			this.progressListener = progressListener;
		}

		@Override
		public MediaType contentType()
		{
			return responseBody.contentType();
		}

		@Override
		public long contentLength()
		{
			return responseBody.contentLength();
		}

		/**
		 * Built once and cached, so every reader shares one buffered source and one running byte
		 * count.
		 */
		@Override
		public BufferedSource source()
		{
			if ( bufferedSource == null )
				bufferedSource = Okio.buffer( source( responseBody.source() ) );

			return bufferedSource;
		}

		private Source source( Source source )
		{
			return new ForwardingSource( source )
			{
				long totalBytesRead = 0L;

				// At end of stream super.read returns -1, which adds nothing to the total and sets
				// done. For example, reads of 8192, 8192 and 1000 on a 17384-byte body report
				// 8192, 16384 and 17384, then 17384 with done.
				@Override
				public long read( Buffer sink, long byteCount ) throws IOException
				{
					long bytesRead = super.read( sink, byteCount );

					totalBytesRead += bytesRead != -1 ? bytesRead : 0;

					progressListener.update( response, totalBytesRead, responseBody.contentLength(), bytesRead == -1 );

					return bytesRead;
				}
			};
		}
	}
}
