package com.sap.fcms.dlclient;

/**
 * Holds the fastkey of one table row.
 *
 */
public class TabBormsfastkey {
	private String msFastKey = "";
	
	/**
	 * Constructor for class TabBormsfastkey.
	 */
	public TabBormsfastkey(String sFastKey) {	
		msFastKey = sFastKey;
	}

	/**
	 * Gets 'fastkey'
	 *
	 * @return String
	 */
	public String getFastKey() {
		return msFastKey;
	}

}
