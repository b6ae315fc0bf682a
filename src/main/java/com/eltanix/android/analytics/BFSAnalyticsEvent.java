/*
 * Holds one named analytics event and its optional parameters, built by chaining addParameter.
 * send delivers it to the provider that BFSAnalytics.newEvent attached.
 */
package com.eltanix.android.analytics;

import java.util.HashMap;

public class BFSAnalyticsEvent
{
	private String m_name = "";
	/**
	 * Null until the first parameter is added, so send passes null for an event without
	 * parameters.
	 */
	private HashMap<String, String> m_params = null;
	private BFSAnalyticsProvider m_provider = null;
	
	public BFSAnalyticsEvent(String name)
	{
		m_name = name;
	}
	
	protected void setProvider(BFSAnalyticsProvider provider)
	{
		m_provider = provider;
	}
	
	public void setParameter(String param, String data)
	{
		this.addParameter(param, data);
	}
	
	public BFSAnalyticsEvent addParameter(String param, String data)
	{
		if (m_params == null)
		{
			m_params = new HashMap<String, String>();
		}
		
		// Adding the same key twice keeps only the last value.
		m_params.put(param, data);
		
		return(this);
	}
	
	public void send()
	{
		// With no provider attached, the event is dropped without notice.
		if (m_provider != null)
		{
			m_provider.sendEvent(m_name, m_params);
		}
	}
}
