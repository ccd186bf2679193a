package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's product-details listener.
 */
public interface ProductDetailsResponseListener
{
	void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
