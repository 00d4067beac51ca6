/*
 * Holds verified purchases keyed by SKU in insertion order, which getAllOwnedSkus keeps in a new
 * list. A second purchase with the same SKU replaces the first and takes over its place in that
 * order.
 */
package com.fentabex.plugins.googlebilling.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}

	void add(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
