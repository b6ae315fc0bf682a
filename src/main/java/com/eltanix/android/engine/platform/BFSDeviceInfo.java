package com.eltanix.android.engine.platform;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.eltanix.android.engine.app.BFSRuntimeStore;

/**
 * Facts about the device, read through the main application.
 */
public class BFSDeviceInfo
{
	/**
	 * The size of the engine's surface, kept as the GL host last reported it.
	 */
	private static int m_usableDisplayWidth = 0;
	private static int m_usableDisplayHeight = 0;

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTabletDevice()
	{
		Context context = BFSRuntimeStore.getMainApplicationInstance();
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isConnectedToNetwork()
	{
		Context context = BFSRuntimeStore.getMainApplicationInstance();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * The device's Android id; null where the device has none.
	 */
	public static String getDeviceUniqueIdentifier()
	{
		Context context = BFSRuntimeStore.getMainApplicationInstance();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void setUsableDisplayWidth(int width)
	{
		m_usableDisplayWidth = width;
	}

	public static void setUsableDisplayHeight(int height)
	{
		m_usableDisplayHeight = height;
	}
}
