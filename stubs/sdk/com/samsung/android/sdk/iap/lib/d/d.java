package com.samsung.android.sdk.iap.lib.d;

/**
 * Stand-in for Samsung IAP's owned item: item id, payment (transaction) id, purchase id and the
 * store's JSON.
 */
public class d
{
	private final String itemId;
	private final String paymentId;
	private final String purchaseId;
	private final String json;

	public d(String itemId, String paymentId, String purchaseId, String json)
	{
		this.itemId = itemId;
		this.paymentId = paymentId;
		this.purchaseId = purchaseId;
		this.json = json;
	}

	public String a()
	{
		return itemId;
	}

	public String k()
	{
		return paymentId;
	}

	public String l()
	{
		return purchaseId;
	}

	public String p()
	{
		return json;
	}
}
