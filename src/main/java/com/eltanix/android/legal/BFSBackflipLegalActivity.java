/*
 * Shows a bundled HTML legal page in a full-screen WebView with JavaScript enabled. The page is
 * read from a raw resource as UTF-8. After the page loads, product ids passed in the intent's
 * string list extra are used to unhide page elements with the same ids. Links tapped in the page
 * open through an ACTION_VIEW intent instead of inside the WebView.
 */
package com.eltanix.android.legal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BFSBackflipLegalActivity extends Activity
{
	private class Client extends WebViewClient
	{
		public Client() { }

        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        { 
        	Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            // Returning true stops the WebView from loading the URL itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView webview, String url)
        {
        	if((m_products != null) && (m_products.size() > 0))
        	{
        		for(String id: m_products)
        		{
        			// Each id runs a script that sets display to block on the element with that
        			// id, if the element exists. The template has only one placeholder, so the
        			// second id argument goes unused.
        			final String formatString = "javascript:(function() { var element = document.getElementById('%s'); if (element) { element.style.display = 'block'; } })();";
        			String formattedString = String.format(formatString, id, id);
        			webview.loadUrl(formattedString);
        		}
        	}
        }
	}
	
	public static final String EXTRA_PRODUCT_LIST	= "__bfs_extra_legal_product_list";

	private WebView m_webView = null;
	private ArrayList<String> m_products = null;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		m_webView = new WebView(this);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new Client());

		// load the html
		String html = getHtml();
		// The page loads asynchronously, so onPageFinished runs after m_products is set below. If
		// the resource cannot be read, the view stays blank.
		if(html != null)
		{
			m_webView.loadData(html, "text/html", "utf-8");
		}
		
		// get list of pids
		m_products = getIntent().getStringArrayListExtra(EXTRA_PRODUCT_LIST);

		setContentView(m_webView,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
	}

	private String getHtml()
	{
		String retVal = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteStream = null;
		try
		{
			inputStream = getResources().openRawResource(R.raw.legal);
			byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while(true)
			{
				int size = inputStream.read(buffer, 0, buffer.length);
				if(size > 0)
				{
					byteStream.write(buffer, 0, size);
				}

				// read returns -1 at end of stream, and a zero return would also end the loop
				// here.
				if(size <= 0)
					break;
			}

			retVal = new String(byteStream.toByteArray(), "utf-8");
		}
		catch( IOException e )
		{
			// On a read error retVal stays null, so onCreate loads nothing.
			BFSDebug.e("bfsplatform", "BFSBackflipLegalActivity.getHtml()", e);
		}
		finally
		{
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(Exception e)
				{
					; // no-op
				}
			}

			if(byteStream != null)
			{
				try
				{
					byteStream.close();
				}
				catch(Exception e)
				{
					; // no-op
				}
			}
		}

		return retVal;
	}
}
