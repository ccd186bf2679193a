/*
 * Checks the HTTP bridge against a local MockWebServer. Requests start through
 * NetworkManager.JNI_launchRequest and finish on other threads. Their results come back as Journal
 * calls to native code, which awaitOutcomes waits for by idling the main looper.
 * ShadowNetworkManager.cachedAnswer sets what the cache check answers; it is reset to 0 for each
 * test, and cachedAnswerFetchesNothing sets it to 1.
 */
package com.evromex.badlandbrawl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import engine.Journal;
import engine.ShadowNetworkManager;

import java.net.InetAddress;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest
{
	private MockWebServer server;
	private Main main;

	@Before
	public void launch() throws Exception
	{
		Journal.clear();
		// 0 is the value every test but the cache test runs with; the cache test sets 1 to make
		// the request skip the network.
		ShadowNetworkManager.cachedAnswer = 0;
		server = new MockWebServer();
		// Port 0 asks for any free port on the loopback address.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	@After
	public void stopServer() throws Exception
	{
		server.shutdown();
	}

	private String url(String path)
	{
		return server.url(path).toString();
	}

	private static int outcomes()
	{
		// Each finished request is counted through one data call or one error call, so the sum
		// counts finished requests.
		return Journal.calls("nativeGotNetworkData").size() + Journal.calls("nativeGotNetworkError").size();
	}

	// Runs the UI thread until native code has heard the outcome of count requests, for at most 10 s.
	private static void awaitOutcomes(int count) throws InterruptedException
	{
		for (int i = 0; i < 500 && outcomes() < count; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// This also fails if more outcomes arrived than expected.
		assertEquals(count, outcomes());
	}

	private static Object[] last(List<Object[]> calls)
	{
		return calls.get(calls.size() - 1);
	}

	@Test
	public void getDeliversProgressThenDataToNative() throws Exception
	{
		server.enqueue(new MockResponse().setBody("hello world"));
		// Type 0 is GET. 77 is the request id that every callback carries back, and a return of 1
		// shows the request was taken.
		assertEquals(1, NetworkManager.JNI_launchRequest(url("/data.json"), 0, 0, 77L, null));
		awaitOutcomes(1);

		Object[] data = Journal.calls("nativeGotNetworkData").get(0);
		assertEquals(77L, data[0]);
		// data[1] is read only up to the length in data[2].
		assertEquals("hello world", new String((byte[]) data[1], 0, (Integer) data[2], UTF_8));
		// "hello world" is 11 bytes, so the last progress call reports 11 of 11.
		assertArrayEquals(new Object[] {77L, 11, 11}, last(Journal.calls("nativeGotNetworkDataReady")));
		assertEquals("GET", server.takeRequest().getMethod());
	}

	@Test
	public void requestTypesSendTheirMethodContentTypeAndBody() throws Exception
	{
		byte[] body = "a=1".getBytes(UTF_8);
		String[][] expected = {
			{"/save.php", "POST", "application/x-www-form-urlencoded", "a=1"},
			{"/save", "POST", "application/json", "a=1"},
			{"/item", "PUT", "application/json", "a=1"},
			{"/item", "DELETE", null, ""},
		};
		// Type 1 is POST, 2 is PUT and 3 is DELETE. A POST to a ".php" path is sent form-encoded,
		// other POSTs and PUTs as JSON, and DELETE has no body or content type.
		int[] httpTypes = {1, 1, 2, 3};
		for (int i = 0; i < expected.length; i++)
		{
			server.enqueue(new MockResponse().setBody("ok"));
			NetworkManager.JNI_launchRequest(url(expected[i][0]), httpTypes[i], 0, i, i == 3 ? null : body);
			// The Journal keeps every result, so the count to wait for grows by one each pass.
			awaitOutcomes(i + 1);
			RecordedRequest request = server.takeRequest();
			assertEquals(expected[i][1], request.getMethod());
			assertEquals(expected[i][2], request.getHeader("Content-Type"));
			assertEquals(expected[i][3], request.getBody().readUtf8());
		}
	}

	@Test
	public void failuresReachNativeAsErrorsAndOfflineAsCancel() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		NetworkManager.JNI_launchRequest(url("/missing"), 0, 0, 1L, null);
		awaitOutcomes(1);

		// A server started and then shut down leaves a local port that refuses connections.
		MockWebServer closed = new MockWebServer();
		closed.start(InetAddress.getByName("127.0.0.1"), 0);
		String refused = closed.url("/").toString();
		closed.shutdown();
		NetworkManager.JNI_launchRequest(refused, 0, 0, 2L, null);
		awaitOutcomes(2);

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		NetworkManager.JNI_launchRequest(url("/offline"), 0, 0, 3L, null);
		awaitOutcomes(3);

		List<Object[]> errors = Journal.calls("nativeGotNetworkError");
		// A 404 and a refused connection both give code 7, while having no network gives 2 and
		// sends nothing, so the server sees one request.
		assertArrayEquals(new Object[] {1L, 7, 0}, errors.get(0));
		assertArrayEquals(new Object[] {2L, 7, 0}, errors.get(1));
		assertArrayEquals(new Object[] {3L, 2, 0}, errors.get(2));
		assertFalse(Journal.called("nativeGotNetworkData"));
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void cachedAnswerFetchesNothing() throws Exception
	{
		ShadowNetworkManager.cachedAnswer = 1;
		NetworkManager.JNI_launchRequest(url("/cached"), 0, 0, 5L, null);
		for (int i = 0; i < 500 && !Journal.called("nativeCheckCachedData"); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The extra wait gives any stray result time to arrive before the test asserts that none
		// did.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(new Object[] {5L}, Journal.calls("nativeCheckCachedData").get(0));
		assertEquals(0, outcomes());
		assertEquals(0, server.getRequestCount());
	}
}
