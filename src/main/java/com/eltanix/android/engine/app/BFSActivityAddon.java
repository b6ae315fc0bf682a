package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Base of every activity addon. BFSActivity keys its addons by getName() and forwards its
 * lifecycle, input and dialog callbacks to them.
 */
public abstract class BFSActivityAddon
{
	public enum AddonType
	{
		BannerAds,
		InterstitialAds,
		InAppPurchase,
		Other
	}

	protected Activity m_activity = null;

	public BFSActivityAddon(Activity activity)
	{
		m_activity = activity;
	}

	public abstract String getName();

	public abstract AddonType getType();

	public abstract void onCreate();
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}

	/**
	 * Null for dialog ids the addon does not own.
	 */
	public Dialog onCreateDialog(int id)
	{
		return null;
	}
}
