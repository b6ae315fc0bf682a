/*
 * Passes session start, session end and events from the analytics provider base class to the
 * Flurry agent, and opens each session with the API key given at construction.
 */
package com.eltanix.android.flurry;

import android.content.Context;

import com.eltanix.android.analytics.BFSAnalyticsProvider;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public final class BFSFlurryAnalyticsProvider extends BFSAnalyticsProvider
{
	private String m_apiKey = "";

	public BFSFlurryAnalyticsProvider(String apiKey)
	{
		super();

		// set api key
		m_apiKey = apiKey;
	}

	@Override
	public void doStartSession(Context context)
	{
		FlurryAgent.onStartSession(context, m_apiKey);
	}

	@Override
	public void doEndSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void doSendEvent(String eventId, Map<String, String> paramMap)
	{
		// A null map sends the event with no parameters.
		if (paramMap == null)
			FlurryAgent.onEvent(eventId);
		else
			FlurryAgent.onEvent(eventId, paramMap);
	}
}
