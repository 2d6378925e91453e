/*
 * Checked exception, with or without a message, declared by the basket loading and local status
 * methods.
 */
package com.sap.fcms.dlclient;

public class BasketContentStoreException extends Exception
{
	private static final long serialVersionUID = 8741323683251210162L;
	
	public BasketContentStoreException()
	{
	}

	public BasketContentStoreException(String msg)
	{		
		super(msg);
	}
}
