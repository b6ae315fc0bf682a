package com.eltanix.android.analytics;

import android.content.Context;

/*****************************************************

General Analytics usage:
   1. During onCreate (or equivalent) of the application, call:  BFSAnalytics.setProvider(...)
      to register a valid analytics provider (i.e. an object that extends the BFSAnalyticsProvider class).
   2. At the beginning of the session, call:  BFSAnalytics.onSessionStart(...)
   3. When it is time to send events, call:  BFSAnalytics.newEvent(...).[addParameter(...)]*.send()
   4. At the end of the session, call:  BFSAnalytics.onSessionEnded(...)
      
******************************************************/

public class BFSAnalytics
{
	/**
	 * One provider serves the whole process. While it is null, every event and session call is
	 * silently dropped.
	 */
	private static BFSAnalyticsProvider m_provider = null;
	
	public static void setProvider(BFSAnalyticsProvider provider)
	{
		m_provider = provider;
	}
	
	public static void onSessionStart(Context context)
	{
		if (m_provider != null)
		{
			m_provider.startSession(context);
		}
	}
	
	public static void onSessionEnded(Context context)
	{
		if (m_provider != null)
		{
			m_provider.endSession(context);
		}
	}
	
	public static BFSAnalyticsEvent newEvent(String name)
	{
		BFSAnalyticsEvent event = new BFSAnalyticsEvent(name);
		// The provider is captured when the event is created. An event built before setProvider
		// never sends, even if a provider is set later.
		event.setProvider(m_provider);
		return (event);
	}
}
