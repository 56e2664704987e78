package com.nornetor.utilities;

/*
*		Example use:
*
*	1 - set the string containing the large data item
*
*			LargeDataContainer.getInstance().putByteData( "com.nornetor.bigstuff", myLargeBinaryData );
*           startActivity( myIntent );
*
*   2 - on getting the intent at the other end use the id to get the data. Don't forget to blank it afterwards
*
*                   if( LargeDataContainer.getInstance().byteDataAvailable() != null )
*                       {
*                       if(LargeDataContainer.getInstance().byteDataAvailable().compareTo( "com.nornetor.bigstuff" ) == 0 )
*                           {
*                           LargeDataContainer.getInstance().getByteData();
*                           // Perform what you want to do with the big data
*                           LargeDataContainer.getInstance().clearByteData();
*                           }
*                       }
*/

public class LargeDataContainer
	{
	// The one and only instance of the class
	private static LargeDataContainer INSTANCE = null;
	/**
	 * One slot only. A second put replaces both the ID and the data.
	 */
	private byte[] m_byteData = null;
	private String m_byteDataID = null;

	private LargeDataContainer()
		{
		}

	/**
	 * Created lazily on the first call.
	 */
	public static LargeDataContainer getInstance()
		{
		if( INSTANCE == null )
			INSTANCE = new LargeDataContainer();
		return INSTANCE;
		}

	public void putByteData( String id, byte[] data )
		{
		m_byteDataID = id;
		// The array is stored as given, not copied, so a reader sees later changes made by the
		// caller.
		m_byteData = data;
		}
	
	public byte[] getByteData()
		{
		return m_byteData;
		}
	
	public String byteDataAvailable()
		{
		// Null when nothing is stored or after clearByteData.
		return m_byteDataID;
		}

	public void clearByteData()
		{
		m_byteData = null;
		m_byteDataID = null;
		}
	}
