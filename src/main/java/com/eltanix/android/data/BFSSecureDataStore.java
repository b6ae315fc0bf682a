package com.eltanix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;

/**
 * A key/value store in an SQLite database named from the prefix. It is tamper-evident: flush()
 * keeps a hash of the data in the app's private preferences, and data that no longer matches that
 * hash when the store is opened is wiped.
 */
public abstract class BFSSecureDataStore
{
	private static final String HASH_KEY = "hash";

	protected SQLiteDatabase mDb = null;
	protected boolean m_dirty = false;
	private SharedPreferences m_prefs = null;

	public BFSSecureDataStore( Context context, String filePrefix )
	{
		SQLiteOpenHelper helper = new SQLiteOpenHelper( context, filePrefix + ".db", null, getDatabaseVersion() )
		{
			@Override
			public void onCreate( SQLiteDatabase db )
			{
				createTables( db );
			}

			@Override
			public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
			{
				upgradeDatabase( db, oldVersion );
			}
		};
		mDb = helper.getWritableDatabase();
		m_prefs = context.getSharedPreferences( filePrefix, Context.MODE_PRIVATE );

		// A missing hash also counts as a change: a new store is empty, so nothing is lost.
		if ( !currentHash().equals( m_prefs.getString( HASH_KEY, null ) ) )
		{
			if ( m_prefs.contains( HASH_KEY ) )
			{
				BFSDebug.w( "bfsplatform", "BFSSecureDataStore: Data changed outside the app, resetting " + filePrefix );
			}
			resetData( mDb );
			m_dirty = true;
			flush();
		}
	}

	/**
	 * Stores the hash of the data when it has changed since the last flush.
	 */
	public void flush()
	{
		if ( m_dirty )
		{
			m_prefs.edit().putString( HASH_KEY, currentHash() ).commit();
			m_dirty = false;
		}
	}

	private String currentHash()
	{
		byte[] hash = generateHash();
		return ( hash != null ) ? Base64.encode( hash ) : "";
	}

	protected abstract int getDatabaseVersion();

	protected abstract void createTables( SQLiteDatabase db );

	protected abstract void upgradeDatabase( SQLiteDatabase db, int oldVersion );

	protected abstract void resetData( SQLiteDatabase db );

	protected abstract byte[] generateHash();

	public abstract void writeFloat( String key, Float value );

	public abstract void writeInt( String key, Integer value );

	public abstract void writeString( String key, String value );

	public abstract void writeData( String key, byte[] value );

	public abstract void writeObject( String key, Object object );

	public abstract String readString( String key );

	public abstract Integer readInt( String key );

	public abstract Float readFloat( String key );

	public abstract byte[] readData( String key );

	public abstract Object readObject( String key );
}
