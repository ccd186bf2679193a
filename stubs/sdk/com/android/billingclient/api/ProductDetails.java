package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's product details, as a store lists them.
 */
public class ProductDetails
{
	private final String productId;
	private final String productType;
	private final String title;
	private final String description;
	private final OneTimePurchaseOfferDetails offer;

	/**
	 * A public constructor from plain fields, unlike Play Billing, whose product details come from
	 * the store's JSON.
	 */
	public ProductDetails(String productId, String productType, String title, String description, OneTimePurchaseOfferDetails offer)
	{
		this.productId = productId;
		this.productType = productType;
		this.title = title;
		this.description = description;
		this.offer = offer;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getProductType()
	{
		return productType;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
	{
		return offer;
	}

	public static class OneTimePurchaseOfferDetails
	{
		private final String formattedPrice;
		private final long priceAmountMicros;
		private final String priceCurrencyCode;

		public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
		{
			this.formattedPrice = formattedPrice;
			this.priceAmountMicros = priceAmountMicros;
			this.priceCurrencyCode = priceCurrencyCode;
		}

		public String getFormattedPrice()
		{
			return formattedPrice;
		}

		public long getPriceAmountMicros()
		{
			return priceAmountMicros;
		}

		public String getPriceCurrencyCode()
		{
			return priceCurrencyCode;
		}
	}
}
