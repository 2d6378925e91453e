package com.sap.fcms.dlclient;

/**
 * This exception will be thrown by the request/response handling.
 */
public class SAPIOException extends Exception {
	
    /**
	 * Serial UUID to support object serialization 
	 **/
	private static final long serialVersionUID = 7058756301682536648L;

	/**
	 * Stays empty unless the two-argument constructor is used, so callers can test for "" instead
	 * of null.
	 */
	private String msServerResponse = ""; 
	
	/**
	 * Returns the respond from the RFS. This might tell
	 * the cause and nature of the exception.
	 * @return server response to the exception
	 */
	public String getServerResponse(){
	    return msServerResponse;
	}    

    /**
     * Constructor without message.
     */
    public SAPIOException() {

    }

    /**
     * Constructors, which takes the message as parameter.
     * @param sMsg message of the exception
     */
    public SAPIOException(String sMsg) {
        super(sMsg);
    }

    /**
     * Constructors, which takes the message and the response 
     * from the SAP side as parameters.
     * @param sMsg message of the exception
     * @param sResponse response from the SAP
     */
    public SAPIOException(String sMsg, String sResponse) {
        super(sMsg);
        // The raw server text is kept apart from the message so it does not appear in getMessage
        // or in stack traces.
        msServerResponse = sResponse;
    }

}
