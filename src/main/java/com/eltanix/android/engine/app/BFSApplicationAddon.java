/*
 * Abstract base for application-level addons that holds the Application and requires a name plus
 * create and low-memory hooks.
 */
package com.eltanix.android.engine.app;

import android.app.Application;

public abstract class BFSApplicationAddon
{
	protected Application m_application = null;

	protected BFSApplicationAddon(Application application)
	{
		m_application = application;
	}

	public abstract String getName();

	public abstract void onCreate();
	public abstract void onLowMemory();
}
