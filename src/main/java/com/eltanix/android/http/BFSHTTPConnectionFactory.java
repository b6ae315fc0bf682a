package com.eltanix.android.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Hands out connections that all share one thread-safe connection manager.
 */
public class BFSHTTPConnectionFactory
{
	// members
	private static ThreadSafeClientConnManager m_manager = null;

	/**
	 * Synchronized so the shared manager is built only once, even with several callers at the same
	 * time.
	 */
	public static synchronized BFSHTTPConnection newConnection(String method)
	{
		if (m_manager == null)
		{
			// create a throwaway client to get default params and scheme registry from
			DefaultHttpClient throwawayClient = new DefaultHttpClient();
			ClientConnectionManager throwawayManager = throwawayClient.getConnectionManager();

			// build a shared thread-safe connection manager from the throwaway
			// client's params and scheme registry
			HttpParams managerParams = throwawayClient.getParams();
			m_manager = new ThreadSafeClientConnManager(managerParams, throwawayManager.getSchemeRegistry());
		}

		return new BFSHTTPConnection(m_manager, method);
	}
}
