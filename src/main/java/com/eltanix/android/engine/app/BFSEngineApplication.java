/*
 * Sets up the shared runtime when the process starts, before any activity: registers itself in
 * BFSRuntimeStore, reads configuration.json from the assets to choose Debug or Release and collect
 * string parameters, turns BFSDebug on or off and builds the engine to match, and stores a
 * main-thread Handler and the main thread. It then raises a launch counter in private shared
 * preferences and lets subclasses register addons, each of which gets onCreate() here and
 * onLowMemory() later. The configuration must be read before the engine is built, because both the
 * debug switch and the engine's constructor argument depend on it.
 */
package com.eltanix.android.engine.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.io.BFSAssetFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BFSEngineApplication extends Application {

	// Constants
	private static final String APP_LAUNCH_COUNT = "pref_launch_count";
	private static final String PREFERENCES_NAME = "com.eltanix.android.engine.BFSEngineApplication.PREFS";
	
	// Members
	private HashMap<String, BFSApplicationAddon> m_addons = null;	
    private BFSEngine m_engine = null;
    /**
     * Defaults to Release; only a "configuration" value of exactly "debug" or "release" changes
     * it.
     */
    private Configuration m_configuration = Configuration.Release;
    /**
     * Stays null when the file has no "parameters" object; the getters below treat that as having
     * no parameters.
     */
    private HashMap<String, String> m_configurationParameters = null;
	
	// create the app
	public void onCreate() {
		super.onCreate();
		BFSDebug.i("bfsplatform", "BFSEngineApplication.onCreate()");

		BFSRuntimeStore.setMainApplicationInstance(this);

		// load configuration parameters //
		loadConfigurationParameters();

		// set BFSDebug //
		BFSDebug.setEnabled(m_configuration == Configuration.Debug);

        // create engine //
        m_engine = new BFSEngine(m_configuration == Configuration.Debug);
		BFSRuntimeStore.setEngineInstance(m_engine);
		
		// create main thread handler //
		BFSRuntimeStore.setMainHandlerInstance(new Handler(getMainLooper()));
        // Application.onCreate() runs on the main thread, so this stores that thread.
        BFSRuntimeStore.setMainThreadInstance(Thread.currentThread());
		
		// run count //
		SharedPreferences sp = getSharedPreferences(BFSEngineApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key counts as 0, so the first launch stores 1.
		int launchCount = sp.getInt(APP_LAUNCH_COUNT, 0) + 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(APP_LAUNCH_COUNT, launchCount);
		// commit() writes synchronously, so the count is saved before startup goes on.
		editor.commit();

		// setup addons //
		m_addons = new HashMap<String, BFSApplicationAddon>();
		// Must run after the map is created, because registerAddon() puts into it.
		registerAddons();
		Set<String> keys = m_addons.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// HashMap iteration order, not registration order, decides the order in which addons
			// get onCreate().
			m_addons.get(key).onCreate();
		}
	}

	// memory is getting low
	public void onLowMemory() {
		super.onLowMemory();
		BFSDebug.w("bfsplatform", "BFSEngineApplication.onLowMemory()");

		// pump addons for low memory
		Set<String> keys = m_addons.keySet();
		// Same unordered walk as in onCreate(); every registered addon is notified.
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			m_addons.get(key).onLowMemory();
		}
	}

	// when the app terminates
	public void onTerminate() {
		super.onTerminate();
		BFSDebug.i("bfsplatform", "BFSEngineApplication.onTerminate()");
	}

	// post a runnable
	public void postDelayed(Runnable runnable, long delayMillis) {
		Handler handler = BFSRuntimeStore.getMainHandlerInstance();
		handler.postDelayed(runnable, delayMillis);
	}

	//posts a runnable to the main handler
	public void post(Runnable runnable) {
		Handler handler = BFSRuntimeStore.getMainHandlerInstance();
		handler.post(runnable);
	}

	// get the number of times this app has been run
	public int getRunCount() {
		SharedPreferences sp = getSharedPreferences(BFSEngineApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sp.getInt(APP_LAUNCH_COUNT, 0);
	}



	// register all the addons
	protected void registerAddons() {
		// -- do nothing in base class -- //
	}

	// get addon by name
	public BFSApplicationAddon getAddonByName(String name) {
		return m_addons.get(name);
	}

	// register an addon
	protected void registerAddon(BFSApplicationAddon addon) {
		// Keyed by getName(), so a second addon with the same name replaces the first.
		m_addons.put(addon.getName(), addon);
	}

	// return the application preferences
	public SharedPreferences getApplicationPreferences() {
		return getSharedPreferences(BFSEngineApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	// returns the application version
	public String getApplicationVersion() {
		String result = "";
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			result = pinfo.versionName;
		} catch (Exception e) {
			BFSDebug.e("bfsplatform", "BFSEngineApplication.getApplicationVersion()", e);
		}
		return result;
	}

	// returns the application version number
	public int getApplicationVersionCode() {
		// Stays -1 if the package lookup fails.
		int result = -1;
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			result = pinfo.versionCode;
		} catch (Exception e) {
			BFSDebug.e("bfsplatform", "BFSEngineApplication.getApplicationVersionCode()", e);
		}
		return result;
	}

	// returns the package name of this app
	public String getApplicationPackageName() {
		String result = "";
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			result = pinfo.packageName;
		} catch (Exception e) {
			BFSDebug.e("bfsplatform", "BFSEngineApplication.getApplicationPackageName()", e);
		}
		return result;
	}
	
	// returns the build configuration
	public Configuration getBuildConfiguration() {
		return m_configuration;
	}
	
	// returns a build configuration paramter by name
	public String getBuildConfigurationParameter(String name) {
		// Returns "" both when the name is absent and when no parameters were loaded.
		return (m_configurationParameters != null && m_configurationParameters.containsKey(name) ? m_configurationParameters.get(name) : "");
	}
	
	// checks if a build configuration parameter exists and equals the given parameter
	public boolean checkBuildConfigurationParameter(String name, String value) {
		if (m_configurationParameters != null && m_configurationParameters.containsKey(name)) {
			String actualvalue = m_configurationParameters.get(name);
			// Calls equals() on the stored value, so a null value argument gives false.
			return actualvalue.equals(value);
		}
		return false;
	}

	private void loadConfigurationParameters() {
		try {
			byte[] data = BFSAssetFile.readContentsOfFile("configuration.json");
			if (data != null) {
				// Decodes the bytes with the platform's default charset; a root that is not a JSON
				// object fails the cast and ends in the catch below.
				JSONTokener tokener = new JSONTokener(new String(data));
				JSONObject root = (JSONObject) tokener.nextValue();
				Iterator<String> rootKeys = root.keys();
				while (rootKeys.hasNext()) {
					String rootKey = rootKeys.next();
					String value;
					if ("configuration".equals(rootKey)) {
						value = root.getString(rootKey);
						if ("debug".equals(value)) {
							m_configuration = Configuration.Debug;
						} else if ("release".equals(value)) {
							m_configuration = Configuration.Release;
						}
					} else if ("parameters".equals(rootKey)) {
						JSONObject parametersRoot = root.getJSONObject(rootKey);
						Iterator<String> parameterKeys = parametersRoot.keys();
						while (parameterKeys.hasNext()) {
							String parameterKey = parameterKeys.next();
							// optString() turns non-string values into their text, so a parameter
							// written as 5 is stored as "5".
							value = parametersRoot.optString(parameterKey);
							if (m_configurationParameters == null) {
								m_configurationParameters = new HashMap<String, String>();
							}
							m_configurationParameters.put(parameterKey, value);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is only logged; fields keep whatever was set before the
			// failure, with Release as the default configuration.
			BFSDebug.e("bfsplatform", "BFSEngineApplication.loadConfigurationParameters()", e);
		}
		
	}
	
	// --------------------------------------------------
	// enums
	public static enum Configuration {
		Debug,
		Release,
	}
	
}
