package com.eltanix.android.engine.app.notification;

/**
 * Callback for BFSNotificationCenter.publish. Arguments the publisher omits arrive as null.
 */
public interface BFSNotificationSubscriber {
	
	/** Event listener whose data args can carry any Object type.  Classes interested
	 *  in typed data can assume the type based on their own logic/business rules.
	 */
	public void onEvent( 
		String type, 
		Object data, 
		Object extra );
	
}
