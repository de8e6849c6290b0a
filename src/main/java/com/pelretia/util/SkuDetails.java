/*
 * Parses one getSkuDetails JSON object into fixed string fields that the inventory looks up by
 * SKU.
 */
package com.pelretia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play's getSkuDetails reports them, one JSON object per SKU.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException
	{
		// Malformed JSON throws JSONException. A missing key becomes an empty string, so every
		// getter returns a non-null value.
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type");
		// Stored as the service's display text, not as a number; getPriceCurrencyCode gives its
		// currency separately.
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	/** The formatted price, such as "$0.99". */
	public String getPrice()
	{
		return mPrice;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
