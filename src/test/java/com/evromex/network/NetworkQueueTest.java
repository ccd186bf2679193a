/*
 * Drives NetworkQueue with a real NetworkEngine against a MockWebServer on loopback, and reads
 * Journal for the nativeGotNetworkData calls that mark delivered responses. One poll with context
 * 0 starts the context 0 and -1 requests, up to the queue's limit of 2. onDataDone then frees
 * those slots, so a later poll starts the rest. The test checks which paths reach the server, in
 * what grouping, and how the queue's total size falls from 4 to 1 while the context 5 request
 * never reaches the server.
 */
package com.evromex.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NetworkManager;

import engine.Journal;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest
{
	private MockWebServer server;

	@Before
	public void setUp() throws Exception
	{
		Journal.clear();
		server = new MockWebServer();
		// Port 0 lets the system pick a free port, and server.url(path) then builds full URLs
		// against it.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void tearDown() throws Exception
	{
		server.shutdown();
	}

	private NetworkRequest request(String path, int context)
	{
		// The URL is the server's address plus the path, so each request can be told apart by the
		// path the server records.
		return new NetworkRequest(0, 0, path.length(), 0, 0, context, server.url(path).toString());
	}

	private static void awaitData(int count) throws InterruptedException
	{
		// Waits up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
		// posted deliveries run, and stops as soon as count deliveries are journalled.
		for (int i = 0; i < 500 && Journal.calls("nativeGotNetworkData").size() < count; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void runsAtMostItsLimitAtOnceInOrderAndDropsOtherContexts() throws Exception
	{
		Main main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
		NetworkEngine engine = new NetworkEngine(main);
		engine.setListener(0, new NetworkManager());
		for (int i = 0; i < 3; i++)
			server.enqueue(new MockResponse().setBody("ok"));

		NetworkQueue queue = new NetworkQueue(2);
		queue.add(request("/1", 0));
		queue.add(request("/2", -1));
		queue.add(request("/other", 5));
		queue.add(request("/3", 0));
		queue.poll(engine, 0);
		assertEquals(4, queue.getTotalSize());
		awaitData(2);
		// The extra pause gives a third request time to arrive had the queue wrongly started it,
		// so the count of 2 really checks the limit.
		Thread.sleep(200);
		assertEquals(2, server.getRequestCount());
		Set<String> first = new HashSet<>();
		first.add(server.takeRequest().getPath());
		first.add(server.takeRequest().getPath());
		// Compared as a set because both requests run at once and may reach the server in either
		// order.
		assertEquals(Set.of("/1", "/2"), first);

		// Two calls free both of the limit's 2 slots; with fewer, the next poll could not start
		// /3.
		queue.onDataDone();
		queue.onDataDone();
		queue.poll(engine, 0);
		assertEquals(1, queue.getTotalSize());
		awaitData(3);
		assertEquals("/3", server.takeRequest().getPath());
		assertEquals(3, server.getRequestCount());
	}
}
