/*
 * Builds PlatformError objects tagged "twitter" whose text comes from a message table indexed by
 * the error code.
 */
package com.eltanix.bf_twitter;

import com.eltanix.bf_core.error.PlatformError;

public class TwitterResponse
{
	public static final int NOT_INSTALLED    = 0;
	public static final int REQUEST_IN_FLIGHT = 1;
	public static final int INTERNAL_ERROR    = 2;
	public static final int PLATFORM_ERROR    = 3;

	private static final String m_errorMessages[];
	static {
		String errorMessages = 
			"Not Installed/" +
			"Request In Flight/" +
			"Internal Error/" +
			"Platform Error/";

		// split drops the trailing empty piece, leaving four messages whose indices match the
		// constants above.
		m_errorMessages = errorMessages.split( "/" );
	}
	
	static public PlatformError createPlatformError( int errorCode ) {
		return new PlatformError( "twitter",
								  m_errorMessages[ errorCode ],
								  errorCode );
	}
	
	static public PlatformError createPlatformError( int errorCode, String msg ) {
		// errorCode must be 0 to 3; code 2 with "timeout" gives "Internal Error: timeout".
		return new PlatformError( "twitter",
								  m_errorMessages[ errorCode ] + ": " + msg,
								  errorCode );		   
	}
	
}
