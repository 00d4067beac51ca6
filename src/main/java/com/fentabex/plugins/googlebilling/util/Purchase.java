/*
 * Parses a purchase's JSON and keeps its productId as the SKU and its purchaseToken; if either key
 * is missing the constructor throws JSONException.
 */
package com.fentabex.plugins.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private String mSku;
	private String mToken;

	public Purchase(String purchaseData) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		mSku = json.getString("productId");
		mToken = json.getString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}
}
