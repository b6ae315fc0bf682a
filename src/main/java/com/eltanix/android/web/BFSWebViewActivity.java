/*
 * Opens a WebView that fills the activity and loads the URL passed in the intent extra
 * EXTRA_PAGE_URL; without the extra, nothing is loaded.
 */
package com.eltanix.android.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen web view showing the page named in EXTRA_PAGE_URL.
 */
public class BFSWebViewActivity extends Activity
{
	/**
	 * Key under which the caller puts the page URL into the starting intent.
	 */
	public static final String EXTRA_PAGE_URL = "__bfs_extra_web_view_page_url";

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		WebView webView = new WebView(this);
		// Links stay in this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		String url = getIntent().getStringExtra(EXTRA_PAGE_URL);
		if (url != null)
		{
			webView.loadUrl(url);
		}
	}
}
