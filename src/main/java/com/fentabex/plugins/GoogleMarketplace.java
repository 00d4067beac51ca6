/*
 * Opens the store's details page for an application id, but only after checking that some
 * installed activity can handle market URIs; without one it only logs.
 */
package com.fentabex.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GoogleMarketplace
{
	String TAG = GoogleMarketplace.class.getName();
	String GameObject;

	public GoogleMarketplace(String gameObject)
	{
		this.GameObject = gameObject;
	}

	/**
	 * Probes with a sample search URI: queryIntentActivities with no flags lists the activities
	 * able to view it, and an empty list means no store app is present.
	 */
	private boolean IsMarketAppInstalled()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=foo"));
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return (list.size() > 0);
	}

	public void Rate(String applicationId)
	{
		if (IsMarketAppInstalled())
		{
			openActionView("market://details?id=" + applicationId);
			Log.d(TAG, "Rated...");
		}
		else
		{
			Log.d(TAG, "Marketplace Not Installed.");
		}
	}

	private void openActionView(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		UnityPlayer.currentActivity.startActivity(intent);
	}
}
