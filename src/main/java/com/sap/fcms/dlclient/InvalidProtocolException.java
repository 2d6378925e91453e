package com.sap.fcms.dlclient;

/**
 * This exception is thrown if an invalid protocol is specified
 * in the selected url in the content server. Valid values
 * here are http and https.
 *
 */
public class InvalidProtocolException extends Exception {

    /**
     * Thrown when the configured URL uses a protocol other than http or https.
     */
    private static final long serialVersionUID = -4882354172211902397L;
    public InvalidProtocolException () {}
    
    public InvalidProtocolException (String s) {
       super (s);
    }   
}
