/*
 * Helpers that IabPluginTest shares, and one test that walks the plugin through setup, a query, a
 * canceled purchase, the store prompt, rating and a consume, printing the log to standard output
 * instead of asserting.
 */
package com.fentabex.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.fentabex.plugins.googlebilling.IabPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Does Unity's part on the Robolectric device and prints the log. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/** Puts the stand-in store on the device. */
	public static IInAppBillingService.Stub installStore()
	{
		// Gives the Robolectric application the stub as the binder that a bind to this component
		// name receives, so IabHelper's setup connects to it.
		IInAppBillingService.Stub store = new IInAppBillingService.Stub(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	public static void idle()
	{
		// Runs the tasks waiting on the main looper, such as the ones IabHelper posts for query
		// and consume.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		installStore();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// A key that does not decode to an RSA key makes every signature check fail, which matters
		// little here because the store stub owns nothing.
		IabPlugin plugin = new IabPlugin("any key", "Store");
		idle();
		plugin.queryInventoryAsync(true, new String[] { "gem", "coin" });
		idle();
		plugin.requestPurchase("gem", "");
		// Cancels the buy screen the store stub opened, using the request code Robolectric
		// recorded for it.
		plugin.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);

		plugin.PromptToGoToStore("Go to the store?");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("promptToGoToStoreResponse: " + IabPlugin.promptToGoToStoreResponse);
		new GoogleMarketplace("Store").Rate("com.company.product");

		plugin.consumeAsync("gem");
		plugin.dispose();
	}
}
