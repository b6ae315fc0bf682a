/*
 * Holds the log tag shared by the engine's debug output.
 */
package com.eltanix.android.engine;

public class BFSEngineConstants
{
	public static final String LOG_TAG = "bfsplatform";
}
