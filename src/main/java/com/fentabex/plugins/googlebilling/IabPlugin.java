/*
 * Connects Unity script calls to an in-app billing helper and reports outcomes back with
 * UnitySendMessage to the game object named at construction. The constructor starts helper setup,
 * and queryInventoryAsync caches the returned Inventory in a shared field that IsPurchased and
 * consumeAsync later read, so a query has to succeed before either can give a positive answer.
 * Helper operations are posted to the activity's UI thread and only report back through messages.
 * Each callback clears the helper's async flag so the next operation can start.
 */
package com.fentabex.plugins.googlebilling;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.fentabex.plugins.Common;
import com.fentabex.plugins.googlebilling.util.IabHelper;
import com.fentabex.plugins.googlebilling.util.IabResult;
import com.fentabex.plugins.googlebilling.util.Inventory;
import com.fentabex.plugins.googlebilling.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Random;

public class IabPlugin
{
	private IabHelper mHelper;
	private String gameObject;
	public Inventory inventory;
	private Random generator = new Random();

	public IabPlugin(String base64EncodedPublicKey, String gameObject)
	{
		this.gameObject = gameObject;

		mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				// The flag is cleared as soon as setup reports, so the first query or purchase is
				// not held back.
				mHelper.flagEndAsync();

				if (!result.isSuccess())
				{
					UnityPlayer.UnitySendMessage(IabPlugin.this.gameObject, "OnIABSetupFailed", result.getMessage());
				}

				// OnIABSetupComplete is sent whether setup succeeded or not, and on failure it
				// comes after OnIABSetupFailed.
				UnityPlayer.UnitySendMessage(IabPlugin.this.gameObject, "OnIABSetupComplete", result.getMessage());
			}
		});
	}

	public void dispose() 
	{
	    // Nulling the helper makes a repeat call do nothing further and makes handleActivityResult
	    // ignore later results.
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper != null)
		{
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, String[] sku_array)
	{
		Log.d("IAB", "Called Query Inventory Async - Java");
		final ArrayList<String> skuList = new ArrayList<String>();

		// A null or empty array leaves the list empty, and the helper still receives it.
		if (sku_array != null && sku_array.length > 0)
		{
			for (String sku : sku_array)
			{
				skuList.add(sku);
			}
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mHelper.queryInventoryAsync(querySkuDetails, skuList, new IabHelper.QueryInventoryFinishedListener()
				{
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv)
					{
						Log.d("IAB", "Finished Query - Result is failure: " + result.isFailure());

						// call flag async to allow next purchase call
						mHelper.flagEndAsync();
						if (result.isFailure())
						{
							Log.d("IAB", "Finished with error, gameObject : " + gameObject + ", result: "
									+ result.getMessage());
							UnityPlayer.UnitySendMessage(gameObject, "OnQueryInventoryFailed", result.getMessage());
						}
						else
						{
							Log.d("IAB", "Finished without error, gameObject : " + gameObject + ", result: "
									+ result.getMessage());
							// The cache is replaced only on success, so a failed query keeps the
							// previous inventory.
							inventory = inv;
							// Only the string form of the owned SKUs is sent, so Unity must call
							// IsPurchased for individual checks.
							UnityPlayer.UnitySendMessage(gameObject, "OnQueryInventoryComplete", inv.getAllOwnedSkus().toString());
						}
					}
				});
			}
		});
	}

	public boolean IsAsyncActionInProgress()
	{
		// Reads the helper's flag on the calling thread rather than posting to the UI thread.
		return mHelper.isAsyncInProgress();
	}

	/**
	 * Answers only from the cached inventory, so before a successful query every SKU reports
	 * false.
	 */
	public boolean IsPurchased(String sku)
	{
		Log.d("IAB", "Called Query Inventory Async - Java");
		boolean isPurchased = false;
		if (inventory != null)
		{
			Purchase purchase = inventory.getPurchase(sku);
			if (purchase != null)
			{
				isPurchased = true;
			}

		}
		return isPurchased;
	}

	public void requestPurchase(final String sku, final String extra_data)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// call flag async to allow next purchase call
				mHelper.flagEndAsync();
				// The request code is a random value from 0 up to Integer.MAX_VALUE minus one, and
				// extra_data is passed through to the purchase flow.
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, generator.nextInt(Integer.MAX_VALUE),
						new IabHelper.OnIabPurchaseFinishedListener()
						{
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase)
							{
								UnityPlayer.currentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										UnityPlayer.UnitySendMessage(gameObject, "OnUserCanceled", "2");
										Log.d("Tag", "canceled2...");
									}
								});
								// call flag async to allow next purchase call
								mHelper.flagEndAsync();

								// response code 1: user canceled
								if (result.getResponse() == 1)
								{
									// Cancellation is tested before isFailure, so a user cancel is
									// reported as OnUserCanceled rather than OnPurchaseFailed.
									UnityPlayer.UnitySendMessage(gameObject, "OnUserCanceled", sku);
									Log.d("Tag", "canceled...");
								}
								else if (result.isFailure())
								{
									UnityPlayer.UnitySendMessage(gameObject, "OnPurchaseFailed", sku);
									Log.d("Tag", "failed...");
								}
								else
								{
									// The cached inventory is not updated here, so IsPurchased
									// stays false for this SKU until the next successful query.
									UnityPlayer.UnitySendMessage(gameObject, "OnPurchaseComplete", sku);
									Log.d("Tag", "complete...");
								}
							}
						}, extra_data);
			}
		});
	}

	public void flagEndAsync()
	{
		// The flag is cleared on the UI thread, the same thread the helper operations above run
		// on.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mHelper.flagEndAsync();

			}
		});
	}

	public static boolean promptToGoToStoreResponse = false;

	public boolean PromptToGoToStore(String message)
	{
		promptToGoToStoreResponse = false;

		// "Yes, Please" sets the shared static flag to true and "No, Thank You" sets it to false,
		// and no neutral button is given.
		Common.Alert(message, new Pair<String, DialogInterface.OnClickListener>("Yes, Please", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				promptToGoToStoreResponse = true;
			}
		}), new Pair<String, DialogInterface.OnClickListener>("No, Thank You", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				promptToGoToStoreResponse = false;
			}
		}), null);

		return promptToGoToStoreResponse;
	}

	/**
	 * Before a successful query, or for a SKU with no purchase in its inventory, this reports
	 * OnConsumeFailed without calling the helper.
	 */
	public void consumeAsync(final String sku)
	{
		if (inventory == null || !inventory.hasPurchase(sku))
		{
			UnityPlayer.UnitySendMessage(gameObject, "OnConsumeFailed", sku);
			return;
		}

		// The purchase is taken from the cache before posting, so the helper consumes that exact
		// record.
		final Purchase p = inventory.getPurchase(sku);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener()
				{
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						mHelper.flagEndAsync();
	
						if (result.isFailure()) 
						{
							UnityPlayer.UnitySendMessage(gameObject, "OnConsumeFailed", sku);
						}
						else
						{
							// Erasing the purchase from the cache makes IsPurchased return false,
							// and a second consume of the same SKU fails at the inventory check
							// without reaching the helper.
							inventory.erasePurchase(sku);
							UnityPlayer.UnitySendMessage(gameObject, "OnConsumeComplete", sku);
						}
					}
				});
			}
		});
	}
}
