package com.eltanix.android.engine.app.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Publish/subscribe hub keyed by event type string. A type's list is dropped once it becomes
 * empty, so only types with subscribers remain as keys.
 */
public class BFSNotificationCenter {      
	
	private static BFSNotificationCenter         m_instance     = null;
	
	private HashMap<String, ArrayList<BFSNotificationSubscriber>> m_listeners = null;
	
	private BFSNotificationCenter(){
		m_listeners = new HashMap<String, ArrayList<BFSNotificationSubscriber>>();
	}
	
	/**
	 * Created lazily on the first call.
	 */
	public static BFSNotificationCenter getInstance(){
		if( m_instance == null ){
			m_instance = new BFSNotificationCenter();
		}
		
		return m_instance;
	}
	
	/**
	 * The same listener may be added more than once for a type. It is then called once per copy on
	 * each publish.
	 */
	public void subscribe( String type, BFSNotificationSubscriber listener ){
		
		ArrayList<BFSNotificationSubscriber> listeners;
		
		synchronized( m_listeners ) {
			if( m_listeners.containsKey( type ) ) {
				listeners = m_listeners.get( type );
			}else{
				listeners = new ArrayList<BFSNotificationSubscriber>();
				m_listeners.put( type, listeners );
			}
			
			listeners.add( listener );
		}	
	}
	
	/**
	 * Removes every copy of the listener, matched by equals, from every type.
	 */
	public void unsubscribe( BFSNotificationSubscriber listener ){
		
		synchronized( m_listeners ) {
			Set<String> keys = m_listeners.keySet();
			ArrayList<String> keysToRemove = new ArrayList<String>();
			
			// Remove it from all lists maintained.
			// Iterate through every list and if there's 
			// no more listeners in the list remove the list as well
			for( String key : keys ){
				ArrayList<BFSNotificationSubscriber> subscribers = m_listeners.get( key );
				int size = subscribers.size();
				
				// Iterate in reverse as a lazy means of trying to cover
				// the cases where the same listener was subscribed to the same event
				// multiple times
				for( int i = size - 1; i >= 0; --i ){
					BFSNotificationSubscriber subscriber = subscribers.get( i );
					
					if( subscriber.equals( listener )){
						subscribers.remove( i );
					}
				}
				
				if( subscribers.size() == 0 ){
					// flag for removal from listener 
					// We don't remove it here because we can't remove the entry
					// during iteration through the list
					keysToRemove.add( key );
				}
			}
			
			// Now perform the removal of lists from the hash table
			for( String key : keysToRemove ){
				m_listeners.remove( key );
			}
		}
	}
	
	/**
	 * ArrayList.remove(Object) drops only the first matching copy, so duplicates stay subscribed.
	 * An unknown type is ignored.
	 */
	public void unsubscribe( String type, BFSNotificationSubscriber listener ){
		
		synchronized( m_listeners ) {
			if( m_listeners.containsKey( type ) ) {
				ArrayList<BFSNotificationSubscriber> listeners = m_listeners.get( type );
				listeners.remove( listener );
				
				if( listeners.size() == 0 ){
					// purge the empty list
					m_listeners.remove( type );
				}
			}
		}
	}
	
	/** Sends a notification passing along no data
	 */
	public void publish( String type ){
		publish( type, null, null );
	}
	
	/** Sends a notification passing along only primaryData as additional data (convenience method)
	 */
	public void publish( String type, Object primaryData ){
		publish( type, primaryData, null );
	}

	/**
	 * An unknown type does nothing. Listeners run on the caller's thread in subscription order.
	 */
	public void publish( String type, Object primaryData, Object secondaryData ){
	
		ArrayList<BFSNotificationSubscriber> listeners = null;
		
		synchronized( m_listeners ) {
			if( m_listeners.containsKey( type ) ) {
				listeners = new ArrayList<BFSNotificationSubscriber>(m_listeners.get( type ));
			}
		}
		
		// Handle outside of synchronization block so we do not hold a
		// lock on the object while calling code in another class
		// this is a way of reducing contention
		if( listeners != null ){
			for( BFSNotificationSubscriber listener : listeners ){
				
				// Copying the list in the synchronization 
				// block above allows us to remove an object from
				// the real list from the listener as a result of
				// it responding to this event
				listener.onEvent( type, primaryData, secondaryData );
			}
		}	
	}
	
}
