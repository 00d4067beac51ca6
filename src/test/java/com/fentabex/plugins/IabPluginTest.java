/*
 * Robolectric tests drive IabPlugin as the Unity side would and check the messages it sends, read
 * back from the lines the UnityPlayer stub logs under the Unity tag. Each test makes a new RSA key
 * pair whose public half goes to the plugin, so purchases made by signed with that pair pass and
 * ones signed with any other pair fail. Work posted to the main looper runs only when idle is
 * called, so an assertion placed before idle sees the state ahead of the queued callbacks.
 */
package com.fentabex.plugins;

import static com.fentabex.plugins.UnityHostExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.vending.billing.IInAppBillingService;
import com.fentabex.plugins.googlebilling.IabPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class IabPluginTest
{
	private KeyPair mKeys;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception
	{
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = mActivity;
	}

	private static String[] signed(KeyPair keys, String sku) throws Exception
	{
		// The token is t followed by the SKU, matching the ta, tb and tc keys the tests put into
		// the store stub's owned map.
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t" + sku + "\"}";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes());
		// Returns the data and its base64 signature, the pair the store stub's owned map holds.
		return new String[] { data, Base64.getEncoder().encodeToString(sig.sign()) };
	}

	private IabPlugin plugin()
	{
		// Idling right after construction lets the setup callbacks reach the log before a test
		// asserts.
		IabPlugin plugin = new IabPlugin(Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded()), "Store");
		idle();
		return plugin;
	}

	private static String sent()
	{
		String sent = "";
		// Joins every Unity message so far, each followed by a space, so tests match its end to
		// check the latest messages in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			sent += item.msg + " ";
		}
		return sent;
	}

	private int requestCode()
	{
		// The request code given to the last startIntentSenderForResult on the activity.
		return shadowOf(mActivity).getLastIntentSenderRequest().requestCode;
	}

	@Test
	public void setupWithoutStoreFailsThenCompletes()
	{
		plugin();
		// With no store installed, setup reports a failure and then completion.
		assertTrue(sent().matches("Store.OnIABSetupFailed\\(.+\\) Store.OnIABSetupComplete\\(.+\\) "));
	}

	@Test
	public void queryKeepsSignedPurchasesAndConsumeRemovesThem() throws Exception
	{
		IInAppBillingService.Stub store = UnityHostExample.installStore();
		store.owned.put("ta", signed(mKeys, "a"));
		store.owned.put("tb", signed(mKeys, "b"));
		// Signed with an unrelated key pair, so c fails verification.
		store.owned.put("tc", signed(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "c"));
		IabPlugin plugin = plugin();
		// Consuming before any query has filled the plugin's inventory gives OnConsumeFailed(a),
		// logged ahead of the query's result.
		plugin.consumeAsync("a");
		plugin.queryInventoryAsync(true, null);
		assertTrue(plugin.IsAsyncActionInProgress());
		idle();
		assertFalse(plugin.IsAsyncActionInProgress());
		// Only a and b pass verification, and the query's callback ran only on idle.
		assertTrue(sent().endsWith("Store.OnConsumeFailed(a) Store.OnQueryInventoryComplete([a, b]) "));

		plugin.consumeAsync("a");
		idle();
		assertTrue(sent().endsWith("Store.OnConsumeComplete(a) "));
		// A successful consume removes a from the plugin and from the store stub's owned map.
		assertFalse(plugin.IsPurchased("a") || store.owned.containsKey("ta"));
		assertTrue(plugin.IsPurchased("b"));
		plugin.consumeAsync("c");
		// c never entered the inventory, so its consume fails at once without idle.
		assertTrue(sent().endsWith("Store.OnConsumeFailed(c) "));
	}

	@Test
	public void purchaseResultCountsOnlyForItsPendingFlow() throws Exception
	{
		UnityHostExample.installStore();
		IabPlugin plugin = plugin();
		String[] paid = signed(mKeys, "a");
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]);
		plugin.requestPurchase("a", "");
		// A result with another request code does not settle the pending purchase: the matching
		// result after it still completes it.
		plugin.handleActivityResult(requestCode() + 1, Activity.RESULT_CANCELED, null);
		plugin.handleActivityResult(requestCode(), Activity.RESULT_OK, data);
		assertTrue(sent().endsWith("Store.OnUserCanceled(2) Store.OnPurchaseComplete(a) "));

		plugin.requestPurchase("a", "");
		plugin.handleActivityResult(requestCode(), Activity.RESULT_CANCELED, null);
		assertTrue(sent().endsWith("Store.OnUserCanceled(a) "));

		plugin.requestPurchase("a", "");
		// b's signature over a's data fails verification, so the purchase is reported as failed.
		data.putExtra("INAPP_DATA_SIGNATURE", signed(mKeys, "b")[1]);
		plugin.handleActivityResult(requestCode(), Activity.RESULT_OK, data);
		assertTrue(sent().endsWith("Store.OnPurchaseFailed(a) "));

		plugin.requestPurchase("a", "");
		// Disposing with a purchase pending ends in OnPurchaseFailed(a), not a cancel, though a
		// canceled result arrives afterwards.
		plugin.dispose();
		plugin.handleActivityResult(requestCode(), Activity.RESULT_CANCELED, null);
		assertTrue(sent().endsWith("Store.OnPurchaseFailed(a) "));
	}

	@Test
	public void promptShowsYesAndNoAndKeepsTheAnswer()
	{
		IabPlugin plugin = plugin();
		// Returns false at once; the dialog appears only after idle, and the answer lands in the
		// static promptToGoToStoreResponse.
		assertFalse(plugin.PromptToGoToStore("Go?"));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go? No, Thank You Yes, Please false", shadowOf(dialog).getMessage() + " " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " "
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(IabPlugin.promptToGoToStoreResponse);
		plugin.PromptToGoToStore("Go?");
		// A new prompt resets the stored answer to false before the user has replied.
		assertFalse(IabPlugin.promptToGoToStoreResponse);
	}

	@Test
	public void rateOpensTheStorePageOnlyWithAMarketApp()
	{
		GoogleMarketplace marketplace = new GoogleMarketplace("Store");
		marketplace.Rate("app");
		// With no app resolving market intents, Rate starts nothing.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), new ResolveInfo());
		marketplace.Rate("app");
		assertEquals("market://details?id=app", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}
}
