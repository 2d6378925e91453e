package com.sap.fcms.dlclient;

/**
 * Holds the fastkey, names, creation date and creation time of one table row.
 *
 */
public class TabBormInfobjInfo {
	private String msFastKey = "";
	private String msNames = "";
	private String msCDate = "";
	private String msCTime = "";
	
	/**
	 * Constructor for class TabBormInfobjInfo.
	 */
	public TabBormInfobjInfo(String sFastKey, String sNames, String sCDate, String sCTime) {
		msFastKey = sFastKey;
		msNames = sNames;
		msCDate = sCDate;
		msCTime = sCTime;
	}

	/**
	 * Gets 'fastkey'
	 *
	 * @return String
	 */
	public String getFastKey() {
		return msFastKey;
	}

	/**
	 * Gets 'names'
	 *
	 * @return String
	 */
	public String getNames() {
		return msNames;
	}
	
	/**
	 * Gets 'cdate'
	 *
	 * @return String
	 */
	public String getCDate() {
		return msCDate;
	}
	
	/**
	 * Gets 'ctime'
	 *
	 * @return String
	 */
	public String getCTime() {
		return msCTime;
	}
}
