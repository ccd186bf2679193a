/*
 * Holds the given list and returns that same list, uncopied.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's product-details result.
 */
public class QueryProductDetailsResult
{
	private final List<ProductDetails> productDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList)
	{
		this.productDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList()
	{
		return productDetailsList;
	}
}
