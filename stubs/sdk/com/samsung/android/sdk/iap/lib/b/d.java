package com.samsung.android.sdk.iap.lib.b;

/**
 * Stand-in for Samsung IAP's payment listener.
 */
public interface d
{
	void a(com.samsung.android.sdk.iap.lib.d.c result, com.samsung.android.sdk.iap.lib.d.f purchase);
}
