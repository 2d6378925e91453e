package com.sap.fcms.dlclient;

/**
 * This exception is thrown if an error occurs on the local file system.
 *
 */
public class LocalObjectDataException extends Exception {

	/**
	 * Thrown when cleaning up downloaded data on disk fails.
	 */
	private static final long serialVersionUID = -7178045082621014947L;

	public LocalObjectDataException () {}

    public LocalObjectDataException (String s) {
       super (s);
    }   
}
