package com.sap.fcms.dlclient;

/**
 * Holds the 'incl_peccl' and 'pecgrsc' values of one table row.
 *
 */
public class TabBormCusproo {
	private String msInclPeccl = "";
	private String msPecgrsc = "";
	
	/**
	 * Constructor for class TabBormCusproo.
	 */
	public TabBormCusproo(String sInclPeccl, String sPecgrsc) {	
		msInclPeccl = sInclPeccl;
		msPecgrsc = sPecgrsc;
	}

	/**
	 * Gets 'incl_peccl'
	 *
	 * @return String
	 */
	public String getInclPeccl() {
		return msInclPeccl;
	}

	/**
	 * Gets 'pecgrsc'
	 *
	 * @return String
	 */
	public String getPecgrsc() {
		return msPecgrsc;
	}
}
