/*
 * Shows a message dialog with up to three optional buttons from any calling thread by building and
 * showing it on the Unity activity's UI thread, where each non-null pair supplies a button label
 * and its click listener.
 */
package com.fentabex.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

public class Common
{
	static String TAG = Common.class.getName();

	public static void Alert(final String message, final Pair<String, DialogInterface.OnClickListener> positive,
			final Pair<String, DialogInterface.OnClickListener> negative,
			final Pair<String, DialogInterface.OnClickListener> neutral)
	{
		// Dialogs must be built and shown on the UI thread, so this call only queues the work and
		// returns before the dialog appears.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
				bld.setMessage(message);

				// A null pair leaves that button out; with all three null the dialog shows only
				// the message.
				if (positive != null)
				{
					bld.setPositiveButton(positive.first, positive.second);
				}

				if (negative != null)
				{
					bld.setNegativeButton(negative.first, negative.second);
				}

				if (neutral != null)
				{
					bld.setNeutralButton(neutral.first, neutral.second);
				}

				Log.d(TAG, "Showing alert dialog: " + message);
				bld.create().show();
			}
		});
	}
}
