/*
 * Binds to the store's in-app billing service, then queries owned purchases, launches buy flows
 * and consumes purchases through it, reporting each outcome to a listener as an IabResult whose
 * code 0 means success. startSetup has to connect first, since every other call uses the service
 * it stores. One flag allows a single async operation at a time: query and consume clear it on the
 * main-thread handler before calling back, while a purchase keeps it set until
 * handleActivityResult gets the matching request code. Purchases from the store pass through
 * verified, which drops any whose signature fails against the app's key.
 */
package com.fentabex.plugins.googlebilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the store's billing service, one async operation at a time.
 */
public class IabHelper
{
	static String TAG = IabHelper.class.getName();

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog;
	private boolean mAsyncInProgress;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so query and consume run later on the main thread, not inside the
	 * call that starts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Code 3 is reported both when the bind is refused and when the connected binder yields no
		// interface.
		final IabResult unavailable = new IabResult(3, "Billing service unavailable on device.");
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Runs when the bind completes, which can be after startSetup has returned.
				listener.onIabSetupFinished(mService != null ? new IabResult(0, "Setup successful.") : unavailable);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(unavailable);
		}
	}

	public void dispose()
	{
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean isAsyncInProgress()
	{
		return mAsyncInProgress;
	}

	public void flagEndAsync()
	{
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation)
	{
		// Throws rather than queueing, so callers must check isAsyncInProgress or wait for the
		// previous callback.
		if (mAsyncInProgress)
		{
			throw new IllegalStateException("Another async operation is in progress.");
		}
		mAsyncInProgress = true;
		if (mDebugLog)
		{
			Log.d(TAG, "Starting " + operation);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		flagStartAsync("query");
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Cleared before the work so the listener may start another operation from its own
				// callback.
				flagEndAsync();
				Inventory inv = new Inventory();
				IabResult result;
				try
				{
					// Reads only the first page, and no continuation token in the reply is
					// followed.
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
					List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; i < data.size(); i++)
					{
						// A bad signature drops the purchase silently and the result can still be
						// success, e.g. three owned with one signed by another key gives an
						// inventory of two.
						Purchase purchase = verified(data.get(i), signatures.get(i));
						if (purchase != null)
						{
							inv.add(purchase);
						}
					}
					result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refreshed.");
				}
				catch (Exception e)
				{
					// Any failure, such as a null service before setup or a missing list, gives
					// code 6 with whatever purchases were added before it.
					result = new IabResult(6, e.toString());
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		flagStartAsync("purchase " + sku);
		try
		{
			// A missing service, bundle or intent throws here and ends in the catch.
			PendingIntent pendingIntent = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData).getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Stored only after the buy screen is launched, so handleActivityResult declines
			// results until then.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
		}
		catch (Exception e)
		{
			// The flag is ended here because no activity result will follow.
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(6, e.toString()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false for results that are not this flow's, so the caller can route them
		// elsewhere; after dispose the listener is null and every result is declined.
		if (mPurchaseListener == null || requestCode != mRequestCode)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		// No data gives 6, and data without a RESPONSE_CODE extra counts as 0.
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		// Any result code other than OK becomes 1, e.g. RESULT_CANCELED with null data gives 1,
		// not 6.
		if (resultCode != Activity.RESULT_OK)
		{
			response = 1;
		}
		else if (response == 0)
		{
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// A signature that does not match turns an OK response into 6.
			response = purchase == null ? 6 : 0;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase: " + response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		flagStartAsync("consume " + purchase.getSku());
		mHandler.post(new Runnable()
		{
			public void run()
			{
				flagEndAsync();
				IabResult result;
				try
				{
					// The store's own code becomes the result, so consuming an unknown token fails
					// with whatever non-zero code the store returns.
					result = new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), "Consumed " + purchase.getSku());
				}
				catch (Exception e)
				{
					result = new IabResult(6, e.toString());
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The purchase in data, or null unless signature is its SHA1withRSA signature under the app's key. */
	Purchase verified(String data, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on each call; a key that does not parse throws, so
			// every purchase comes back null.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes());
			// JSON lacking productId or purchaseToken makes Purchase throw, which also gives null.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
