/*
 * Takes each value straight from its constructor, whereas the library builds its product by
 * parsing the store's JSON.
 */
package com.samsung.android.sdk.iap.lib.d;

/**
 * Stand-in for Samsung IAP's product: id, name, price, price text, currency code and description.
 */
public class e
{
	private final String itemId;
	private final String name;
	private final Double price;
	private final String priceString;
	private final String currencyCode;
	private final String description;

	public e(String itemId, String name, Double price, String priceString, String currencyCode, String description)
	{
		this.itemId = itemId;
		this.name = name;
		this.price = price;
		this.priceString = priceString;
		this.currencyCode = currencyCode;
		this.description = description;
	}

	public String a()
	{
		return itemId;
	}

	public String b()
	{
		return name;
	}

	public Double c()
	{
		return price;
	}

	public String d()
	{
		return priceString;
	}

	public String f()
	{
		return currencyCode;
	}

	public String g()
	{
		return description;
	}
}
