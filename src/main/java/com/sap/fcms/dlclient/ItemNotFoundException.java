package com.sap.fcms.dlclient;

/**
 * This exception is thrown if an item is not found in an internal collection.
 *
 */
public class ItemNotFoundException extends Exception {

	/**
	 * Thrown when a key is missing from a collection, such as the download basket.
	 */
	private static final long serialVersionUID = 7283885540119318808L;

	public ItemNotFoundException () {}

    public ItemNotFoundException (String s) {
       super (s);
    }   
}
