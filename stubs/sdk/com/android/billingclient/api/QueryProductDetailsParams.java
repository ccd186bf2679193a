package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's product-details request.
 */
public class QueryProductDetailsParams
{
	private final List<String> productIds = new ArrayList<String>();

	public List<String> getProductIds()
	{
		return productIds;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final QueryProductDetailsParams params = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> productList)
		{
			for (Product product : productList)
				params.productIds.add(product.productId);
			return this;
		}

		public QueryProductDetailsParams build()
		{
			return params;
		}
	}

	public static class Product
	{
		private String productId;

		public static Builder newBuilder()
		{
			return new Builder();
		}

		public static class Builder
		{
			private final Product product = new Product();

			public Builder setProductId(String productId)
			{
				product.productId = productId;
				return this;
			}

			/**
			 * The type is dropped, so a query carries only product ids.
			 */
			public Builder setProductType(String productType)
			{
				return this;
			}

			public Product build()
			{
				return product;
			}
		}
	}
}
