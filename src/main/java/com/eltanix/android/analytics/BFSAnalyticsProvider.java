package com.eltanix.android.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues events while no session is open. startSession replays them in arrival order.
 */
public abstract class BFSAnalyticsProvider
{
	private boolean m_sessionOpen = false;
	private ArrayList<Event> m_cachedEvents = null;
	
	public BFSAnalyticsProvider()
	{
	}
	
	public void sendEvent(String eventName, Map<String, String> eventParams)
	{
		// If the session is not open yet then just cache the event
		if (!m_sessionOpen)
		{
			if (m_cachedEvents == null)
			{
				m_cachedEvents = new ArrayList<Event>();
			}
			
			m_cachedEvents.add(new Event(eventName, eventParams));
		}
		else
		{
			this.doSendEvent(eventName, eventParams);
		}
	}
	
	public void startSession(Context context)
	{
		// The session is marked open only after doStartSession returns. Queued events are sent
		// after that.
		doStartSession(context);
		
		m_sessionOpen = true;
		
		// Now that the session is opened we can flush all the cached events
		if (m_cachedEvents != null)
		{
			for (Event event : m_cachedEvents)
			{
				this.doSendEvent(event.m_name, event.m_parameters);
			}
			
			m_cachedEvents.clear();
			m_cachedEvents = null;
		}
	}
	
	public void endSession(Context context)
	{
		// Cleared before doEndSession runs. Events sent afterwards are queued until the next
		// startSession.
		m_sessionOpen = false;
		doEndSession(context);
	}
	
	protected abstract void doStartSession(Context context);
	protected abstract void doEndSession(Context context);
	protected abstract void doSendEvent(String eventName, Map<String, String> eventParams);
	
	private class Event
	{
		public String m_name = null;
		public Map<String, String> m_parameters = null;
		
		/**
		 * The parameters are copied, so later changes to the caller's map do not alter a queued
		 * event.
		 */
		public Event(String name, Map<String, String> params)
		{
			m_name = name;
			// Events sent without parameters carry a null map
			m_parameters = (params != null) ? new HashMap<String, String>(params) : null;
		}
	}
}
