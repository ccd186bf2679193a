package com.samsung.android.sdk.iap.lib.b;

import java.util.ArrayList;

/**
 * Stand-in for Samsung IAP's consume listener.
 */
public interface a
{
	void a(com.samsung.android.sdk.iap.lib.d.c result, ArrayList<com.samsung.android.sdk.iap.lib.d.b> consumed);
}
