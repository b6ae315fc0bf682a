/*
 * Stores typed values as byte blobs in one SQLite table of key and data rows. Each write method
 * turns its value into bytes (big-endian ByteBuffer for numbers, UTF-8 for strings, Java
 * serialization for objects) and hands them to writeBytes, which updates the key's row, inserts it
 * if absent, or deletes it when the bytes are null. Each read method gets bytes through readBytes
 * and reverses the conversion, returning null when the key has no row. All of them share the
 * inherited mDb handle; writes set m_dirty, and generateHash digests every stored blob in key
 * order.
 */
package com.eltanix.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.android.debug.BFSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BFSSimpleSecureDataStore extends BFSSecureDataStore
{
	/**
	 * Returned by getDatabaseVersion; upgradeDatabase below has no steps for any old version.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public BFSSimpleSecureDataStore( Context context, String filePrefix )
	{
		super( context, filePrefix );
	}

	@Override
	protected int getDatabaseVersion() 
	{
		return DATABASE_VERSION;
	}

	@Override
	public void writeFloat( String key, Float value )
	{
		byte[] bytes = null;
		if ( value != null )
		{	
			// Four bytes, big-endian by ByteBuffer default, so 1.0f is stored as 3F 80 00 00; a
			// null value deletes the key instead.
			ByteBuffer buffer = ByteBuffer.allocate( Float.SIZE / Byte.SIZE );
			buffer.putFloat( value );
			bytes = buffer.array();
		}	
		writeBytes( key, bytes );		
	}

	@Override
	public void writeInt( String key, Integer value ) 
	{
		byte[] bytes = null;
		if ( value != null )
		{
			// Four bytes, big-endian, so 258 is stored as 00 00 01 02; a null value deletes the
			// key.
			ByteBuffer buffer = ByteBuffer.allocate( Integer.SIZE / Byte.SIZE );
			buffer.putInt( value );
			bytes = buffer.array();
		}
		writeBytes( key, bytes );		
	}

	@Override
	public void writeString( String key, String value ) 
	{
		byte[] bytes = null;
		if ( value != null )
		{
			try 
			{
				// If encoding fails, bytes stays null and writeBytes deletes the key rather than
				// keeping its old value.
				bytes = value.getBytes( STRING_ENCODING );
			}
			catch ( UnsupportedEncodingException e ) 
			{
				// do nothing, bytes will just be null.
			}
		}
		writeBytes( key, bytes );
	}
	
	@Override
	public void writeData ( String key, byte[] value )
	{
		// A null array deletes the key.
		writeBytes( key, value );
	}
	
	@Override
	public void writeObject( String key, Object object )
	{
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try
		{
			baos = new ByteArrayOutputStream();
			// The object must be Serializable, or this throws, the error is logged and the stored
			// value stays unchanged; a null object still serializes to a non-null stream, so it is
			// stored rather than deleted.
			oos = new ObjectOutputStream( baos );
			oos.writeObject( object );
			oos.flush();
			byte[] data =  baos.toByteArray();
			writeData( key, data ); 
		}
		catch ( Exception e )
		{
			BFSDebug.e( "bfsplatform", "BFSSimpleSecureDataStore.writeObject()", e );
		}
		finally
		{
			try
			{
				if ( oos != null )
				{
					oos.close();
				}
			}
			catch ( Exception e )
			{
				// do nothing.
			}
			try
			{
				if ( baos != null )
				{
					baos.close();
				}
			}
			catch ( Exception e )
			{
				// do nothing
			}
		}
	}

	@Override
	public String readString( String key ) 
	{
		String retVal = null;
		byte[] bytes = readBytes( key );
		if ( bytes != null )
		{
			try 
			{
				// Decodes with the same UTF-8 encoding that writeString uses.
				retVal = new String( bytes, STRING_ENCODING );
			}
			catch ( UnsupportedEncodingException e ) 
			{
				// retVal will just be null.
			}
		}		
		return retVal;
	}

	@Override
	public Integer readInt( String key ) 
	{
		Integer retVal = null;
		byte[] bytes = readBytes( key );
		if ( bytes != null )
		{
			// Capacity is four bytes: a shorter blob leaves trailing zeros, and a longer one makes
			// put throw BufferOverflowException.
			ByteBuffer buffer = ByteBuffer.allocate( Integer.SIZE / Byte.SIZE );
			buffer.put( bytes );
			// put left the position at the end, so rewind is needed for getInt to read from byte
			// 0.
			buffer.rewind();
			retVal = new Integer( buffer.getInt() );
		}
		return retVal;
	}

	@Override
	public Float readFloat( String key ) 
	{
		Float retVal = null;
		byte[] bytes = readBytes( key );
		if ( bytes != null )
		{
			ByteBuffer buffer = ByteBuffer.allocate( Float.SIZE / Byte.SIZE );
			buffer.put( bytes );
			buffer.rewind();
			retVal = new Float( buffer.getFloat() );
		}
		return retVal;
	}

	@Override
	public byte[] readData( String key )
	{
		return readBytes( key );
	}
	
	@Override
	public Object readObject( String key )
	{
		Object object = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bais = null;
		try
		{
			// Null comes back for a missing key and also for unreadable data or an unknown class,
			// since every exception is caught and logged.
			byte[] data = readData( key );
			if ( data != null )
			{
				bais = new ByteArrayInputStream( data );
				ois = new ObjectInputStream( bais );
				object =  ois.readObject();
			}
		}
		catch ( Exception e )
		{
			BFSDebug.e( "bfsplatform", "BFSSimpleSecureDataStore.readObject()", e );
		}
		finally
		{
			try
			{
				if ( ois != null )
				{
					ois.close();
				}
			}
			catch ( Exception e )
			{
				// do nothing
			}
			try
			{
				if ( bais != null )
				{
					bais.close();
				}
			}
			catch ( Exception e )
			{
				// do nothing
			}			
		}
		return object;		
	}
	
	private void writeBytes( String key, byte[] value )
	{
		if ( value != null )
		{
			// Updating first and inserting only when no row matched keeps one row per key, since
			// the table has no unique constraint on the key column.
			ContentValues values = new ContentValues();
			values.put( COLUMNS[1], value );
			int rowsUpdated = mDb.update( TABLE_NAME, values, 
					String.format( "%s = ?", COLUMNS[0] ), 
					new String[]{ key } );
			
			if ( rowsUpdated <= 0 )
			{
				values.put( COLUMNS[0], key );
				mDb.insert( TABLE_NAME, null, values );	
			}
		}
		else
		{
			// Deleting a key that has no row removes nothing.
			mDb.delete( TABLE_NAME, 
					String.format( "%s = ?", COLUMNS[0]), 
					new String[]{ key } );
		}
		// Set after every write, deletes included.
		m_dirty = true;
	}
	
	private byte[] readBytes( String key )
	{
		byte[] data = null;
		Cursor cursor = null;
		try
		{
			// The key is passed as a bound argument, not spliced into the SQL text.
			cursor = mDb.query( TABLE_NAME, COLUMNS, String.format( "%s = ?", COLUMNS[0] ), new String[]{key}, null, null, null, null );
			
			if ( ( cursor != null ) && cursor.moveToNext() )
			{
				data = cursor.getBlob( 1 );
			}
			// A second row for one key throws; the finally block still closes the cursor.
			if ( cursor.moveToNext() )
			{
				throw new IllegalStateException( "There shouldn't ever be more than one result returned." );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
		return data;
	}

	@Override
	protected byte[] generateHash()
	{
		byte[] hash = null;
		Cursor cursor = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance( "SHA-1" );
			// Ordering by key makes the digest independent of insertion order; only the data blobs
			// are digested, not the keys, and an empty table yields the digest of empty input.
			cursor = mDb.query( TABLE_NAME, COLUMNS, null, null, null, null, COLUMNS[0], null );
			if ( cursor != null )
			{
				while( cursor.moveToNext() )
				{
					byte[] bytes = cursor.getBlob( 1 );
					md.update( bytes, 0, bytes.length );
				}
			}	
			hash =  md.digest();
		}
		catch ( NoSuchAlgorithmException e )
		{
			// The method then returns null.
			BFSDebug.e( "bfsplatform", "BFSSecureDataStore.updateHash()" );
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}			
		}
		return hash;
	}

	@Override
	protected void resetData( SQLiteDatabase db ) 
	{
		// Dropping and then recreating leaves an empty table.
		db.execSQL( SQL_DROP_TABLE );
		db.execSQL( SQL_CREATE_TABLE );
	}

	@Override
	protected void upgradeDatabase( SQLiteDatabase db, int oldVersion )
	{
	}

	@Override
	protected void createTables( SQLiteDatabase db ) 
	{
		db.execSQL( SQL_CREATE_TABLE );
	}
	
	private static final String TABLE_NAME = "properties";
	private static final String STRING_ENCODING = "UTF-8";
	private static final String[] COLUMNS = new String[]{ "key", "data" };
	
	/**
	 * The key column is plain TEXT with no primary key or unique constraint.
	 */
	private static final String SQL_CREATE_TABLE = String.format( "CREATE TABLE %s (%s TEXT, %s BLOB)", TABLE_NAME, COLUMNS[0], COLUMNS[1] );
	private static final String SQL_DROP_TABLE = String.format( "DROP TABLE IF EXISTS %s", TABLE_NAME );
}
