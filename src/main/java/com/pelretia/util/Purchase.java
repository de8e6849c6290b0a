/*
 * Builds a purchase from the service's JSON and keeps both the JSON and its signature, which
 * IabHelper verifies against each other.
 */
package com.pelretia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its signed JSON data and the signature of that data.
 */
public class Purchase
{
	/**
	 * Kept exactly as the service sent it, since the signature covers these exact characters and
	 * any re-serialized JSON would fail verification.
	 */
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Malformed JSON throws JSONException. Keys that are missing read as empty strings through
		// optString, never as null.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
