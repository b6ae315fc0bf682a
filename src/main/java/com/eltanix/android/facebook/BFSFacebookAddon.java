package com.eltanix.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Posts to Facebook through its web feed dialog, opened in the device's browser. No SDK is used.
 */
public class BFSFacebookAddon extends BFSActivityAddon
{
	public final static String NAME = "BFSFacebookAddon";

	private static final String FEED_DIALOG_URL = "https://www.facebook.com/dialog/feed";
	// Facebook's own landing page, accepted as redirect target for any app
	private static final String REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";

	private String m_appId;

	public BFSFacebookAddon(Activity activity, String appId)
	{
		super(activity);
		m_appId = appId;
	}

	@Override
	public String getName() { return NAME; }

	@Override
	public AddonType getType() { return AddonType.Other; }

	@Override
	public void onCreate() { }

	@Override
	public void onStart() { }

	@Override
	public void onStop() { }

	@Override
	public void onPause() { }

	@Override
	public void onResume() { }

	@Override
	public void onDestroy() { }

	/**
	 * Opens the feed dialog with the given fields; null or empty ones are left out of the URL.
	 */
	public void postToFacebook(String message, String caption, String name, String link, String description, String picture)
	{
		Uri.Builder builder = Uri.parse(FEED_DIALOG_URL).buildUpon();
		String[] params = { "app_id", m_appId, "caption", caption, "name", name, "link", link,
							"picture", picture, "description", description, "message", message,
							"redirect_uri", REDIRECT_URL };
		for (int i = 0; i < params.length; i += 2)
		{
			if (params[i + 1] != null && params[i + 1].length() > 0)
				builder.appendQueryParameter(params[i], params[i + 1]);
		}

		Intent feedIntent = new Intent(Intent.ACTION_VIEW, builder.build());
		feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_activity.startActivity(feedIntent);
	}
}
