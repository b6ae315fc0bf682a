/*
 * Analytics provider that writes each event as one info-level log line under its tag. Its session
 * start and end hooks do nothing.
 */
package com.eltanix.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public final class BFSLogCatAnalyticsProvider extends BFSAnalyticsProvider
{
	private String m_logTag = "analytics";
	
	public BFSLogCatAnalyticsProvider()
	{
	}
	
	public BFSLogCatAnalyticsProvider(String logTag)
	{
		m_logTag = logTag;
	}
	
	@Override
	public void doStartSession(Context context)
	{
	}
	
	@Override
	public void doEndSession(Context context)
	{
	}
	
	@Override
	public void doSendEvent(String eventName, Map<String, String> eventParams)
	{
		StringBuilder msg = new StringBuilder();
		msg.append(eventName);
		
		if (eventParams != null)
		{
			msg.append(' ');
			msg.append('{');
			// count puts a comma between pairs. For example, "BUY" with {PRODUCT_ID=x} logs "BUY
			// {(PRODUCT_ID,x)}". Pair order follows the map's iteration order, and null parameters
			// log only the name.
			int count = 0;
			Set<String> keys = eventParams.keySet();
			for (String key : keys)
			{
				if (count > 0)
				{
					msg.append(',');
				}
				
				msg.append('(');
				msg.append(key);
				msg.append(',');
				msg.append(eventParams.get(key));
				msg.append(')');
				
				count++;
			}
			
			msg.append('}');
		}
		
		Log.i(m_logTag, msg.toString());
	}
}
