package com.sap.fcms.dlclient;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents protocol entries. Besides the message data object 
 * some additional information would be associated to explain the message.
 * @see java.io.Serializable
 */
public class ProtocolEntry implements Serializable 
	{
	
	/** Serial UUID to support object serialization */
	private static final long serialVersionUID = -2079081372016159474L;
	
	/**
	 * Only these two type codes are defined here; the constructor stores any int passed to it
	 * without checking it against them.
	 */
	public final static int ENTRYTYPE_INFO = 1;
	public final static int ENTRYTYPE_EXCEPTION = 2;
	
	private String msMessage = "";
	private Date moDate = null;
	private int miType = 0;
		
	/**
	 * Constructor of the class
	 * @param sMessage message of this entry
	 * @param iType type of this entry
	 */
	public ProtocolEntry(String sMessage, int iType)
		{
		msMessage=sMessage;
		// The timestamp is taken when the entry is built, not when the message is shown, and
		// getDate returns this same mutable Date instance.
		moDate=new Date();
		miType=iType;
		}

	/**
	 * Returns the type of the entry.
	 * @return int type
	 **/
	public int getType()
		{
		return miType;
		}
	
	/**
	 * Returns the message of the entry.
	 * @return String message
	 **/
	public String getMessage()
		{
		return msMessage;
		}
	
	/**
	 * Returns the date of creation.
	 * @return Date date of creation 
	 */
	public Date getDate()
		{
		return moDate;
		}

	}
