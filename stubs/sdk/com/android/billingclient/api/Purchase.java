package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's purchase: the store's JSON receipt (orderId, productIds,
 * purchaseToken, purchaseState) and its signature.
 */
public class Purchase
{
	public static final class PurchaseState
	{
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject receipt;

	public Purchase(String originalJson, String signature) throws JSONException
	{
		this.originalJson = originalJson;
		this.signature = signature;
		this.receipt = new JSONObject(originalJson);
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}

	public String getOrderId()
	{
		return receipt.optString("orderId", null);
	}

	public String getPurchaseToken()
	{
		return receipt.optString("purchaseToken", null);
	}

	public int getPurchaseState()
	{
		return receipt.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
	}

	/**
	 * This reads only the productIds array, so a receipt with a single productId gives an empty
	 * list, unlike Play Billing.
	 */
	public List<String> getProducts()
	{
		List<String> products = new ArrayList<String>();
		JSONArray ids = receipt.optJSONArray("productIds");
		for (int i = 0; ids != null && i < ids.length(); i++)
			products.add(ids.optString(i));
		return products;
	}
}
