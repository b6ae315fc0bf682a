/*
 * Wraps the android.util.Log calls behind one global switch so logging can be turned off at
 * runtime.
 */
package com.eltanix.android.debug;

import android.util.Log;

/**
 * 
 * Log util functions
 *
 */
public class BFSDebug 
{
	
	/**
	 * Static and public, so one flag governs every caller in the process; it starts on, so
	 * messages log until setEnabled(false) is called.
	 */
	public static boolean LOG_ENABLED = true; 
	
	public static final void setEnabled( boolean enabled )
	{
		LOG_ENABLED = enabled;
	}
	
	/**
	 * Each wrapper reads the flag on every call, so a change applies to the next message; when it
	 * is off, the call returns without logging.
	 */
	public static final void e( String tag, String text )
	{
		if ( LOG_ENABLED ) Log.e( tag, text );
	}
	
	public static final void e( String tag, String text, Throwable tr )
	{
		if ( LOG_ENABLED ) Log.e( tag, text, tr );
	}

	public static final void i( String tag, String text )
	{
		if ( LOG_ENABLED ) Log.i( tag, text );
	}
	
	public static final void i( String tag, String text, Throwable tr )
	{
		if ( LOG_ENABLED ) Log.i( tag, text, tr );
	}

	public static final void w( String tag, String text )
	{
		if ( LOG_ENABLED ) Log.w( tag, text );
	}
	
	public static final void w( String tag, String text, Throwable tr )
	{
		if ( LOG_ENABLED ) Log.w( tag, text, tr );
	}

	public static final void v( String tag, String text )
	{
		if ( LOG_ENABLED ) Log.v( tag, text );
	}
	
	public static final void v( String tag, String text, Throwable tr )
	{
		if ( LOG_ENABLED ) Log.v( tag, text, tr );
	}

	public static final void d( String tag, String text )
	{
		if ( LOG_ENABLED ) Log.d( tag, text );
	}
	
	public static final void d( String tag, String text, Throwable tr )
	{
		if ( LOG_ENABLED ) Log.d( tag, text, tr );
	}
}
