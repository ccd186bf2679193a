package com.samsung.android.sdk.iap.lib.d;

/**
 * Stand-in for Samsung IAP's consumed purchase: the purchase id.
 */
public class b
{
	private final String purchaseId;

	public b(String purchaseId)
	{
		this.purchaseId = purchaseId;
	}
}
