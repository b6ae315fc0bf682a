/*
 * Android activity that keeps its addons in a map keyed by name and forwards its lifecycle,
 * result, focus, configuration, key and dialog callbacks to each of them. Subclasses must call
 * registerAddon after super.onCreate, because the map is created there. An addon registered while
 * the activity is started gets onCreate and onStart at once. Unregistering a started addon sends
 * onStop before onDestroy. HashMap iteration order is unspecified, so addons receive callbacks in
 * no fixed order.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.BFSEngineConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BFSActivity extends Activity
{
	private HashMap<String, BFSActivityAddon> m_addons = null;
	/**
	 * True between onStart and onStop. It lets registration and removal bring an addon into step
	 * with the activity's current state.
	 */
	private boolean m_started = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_addons = new HashMap<String, BFSActivityAddon>();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onStart();
		}
		
		m_started = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onStop();
		}
		
		m_started = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onDestroy();
		}
		// Addons get onDestroy here but are not removed one by one, so the whole map is emptied
		// afterward.
		m_addons.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			m_addons.get(key).onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			// Every addon is asked, even after one has handled the key. The default handler runs
			// only if none of them returned true.
			if (m_addons.get(key).onKeyDown(keyCode, event))
			{
				handled = true;
			}
		}

		if (!handled)
			return super.onKeyDown(keyCode, event);

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			if (m_addons.get(key).onKeyUp(keyCode, event))
			{
				handled = true;
			}
		}

		if (!handled)
			return super.onKeyUp(keyCode, event);

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			// The first addon to return a non-null dialog ends the search. If none does, null is
			// returned.
			Dialog dialog = m_addons.get(key).onCreateDialog(id);
			if (dialog != null)
				return dialog;
		}

		return null;
	}

	public BFSActivityAddon getAddonByName(String name)
	{
		return m_addons.get(name);
	}

	public BFSActivityAddon[] getAddonsWithType(BFSActivityAddon.AddonType type)
	{
		ArrayList<BFSActivityAddon> matches = new ArrayList<BFSActivityAddon>();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				matches.add(addon);
		}

		// Stays null, not an empty array, when no addon has the type, so callers must check for
		// null.
		BFSActivityAddon[] retVal = null;

		int matchesSize = matches.size();
		if (matchesSize > 0)
		{
			retVal = new BFSActivityAddon[matchesSize];
			matches.toArray(retVal);
		}

		return retVal;
	}

	public BFSActivityAddon getFirstAddonWithType(BFSActivityAddon.AddonType type)
	{
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				return addon;
		}

		return null;
	}

	protected void registerAddon(BFSActivityAddon addon)
	{
		// Keys come from getName, so an addon whose name is already registered replaces the
		// earlier entry in the map.
		m_addons.put(addon.getName(), addon);
		addon.onCreate();
		if(m_started == true)
		{
			addon.onStart();
		}

		BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSActivity: Registering Addon: " + addon + "(" + m_addons.size() + ")");
	}

	public void unregisterAddonsWithType(BFSActivityAddon.AddonType type)
	{
		// Iterate over a copy, since unregistering removes entries from the map
		ArrayList<String> keys = new ArrayList<String>(m_addons.keySet());
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				unregisterAddon(addon);
		}
	}

	public void unregisterAddonWithName(String name)
	{
		if (m_addons.containsKey(name))
		{
			BFSActivityAddon addon = m_addons.get(name);
			unregisterAddon(addon);
		}
	}

	public void unregisterAddon(BFSActivityAddon addon)
	{
		// Does nothing when no addon with this name is registered. Otherwise the addon passed in
		// is stopped (if the activity is started) and destroyed before its name is removed.
		if (m_addons.containsKey(addon.getName()))
		{
			if(m_started == true)
			{
				addon.onStop();
			}
			addon.onDestroy();
			m_addons.remove(addon.getName());
		}
	}
}
