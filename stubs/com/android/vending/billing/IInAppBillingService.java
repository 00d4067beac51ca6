// Stand-in for the store's billing service: the interface IabHelper calls and, in Stub, a store
// that owns nothing unless a test's own call fills owned; its buy screen takes no payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService
{
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService
	{
		// Purchase token -> {purchase data JSON, its signature}.
		public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
		private Context mContext;

		public Stub(Context context)
		{
			mContext = context;
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			// A bare cast, unlike the real one, which wraps a remote binder in a proxy.
			return (IInAppBillingService) binder;
		}

		/**
		 * Ignores its arguments and returns every owned purchase in one page, where the real
		 * service filters by type and pages with a continuation token.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String[] purchase : owned.values())
			{
				data.add(purchase[0]);
				signatures.add(purchase[1]);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sku));
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, view, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
