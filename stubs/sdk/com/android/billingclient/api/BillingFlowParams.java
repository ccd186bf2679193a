package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's purchase-flow request: the product to buy and the account id.
 */
public class BillingFlowParams
{
	private ProductDetails productDetails;
	private String obfuscatedAccountId;

	ProductDetails getProductDetails()
	{
		return productDetails;
	}

	String getObfuscatedAccountId()
	{
		return obfuscatedAccountId;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final BillingFlowParams params = new BillingFlowParams();

		/**
		 * Only the first entry's product is kept, unlike Play Billing, which keeps the whole list.
		 */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list)
		{
			params.productDetails = list.get(0).productDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId)
		{
			params.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public BillingFlowParams build()
		{
			return params;
		}
	}

	public static class ProductDetailsParams
	{
		private ProductDetails productDetails;

		public static Builder newBuilder()
		{
			return new Builder();
		}

		public static class Builder
		{
			private final ProductDetailsParams params = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails productDetails)
			{
				params.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build()
			{
				return params;
			}
		}
	}
}
