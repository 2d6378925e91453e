package com.sap.fcms.dlclient;

/**
 * This exception is thrown in all cases when the download client is 
 * already busy, e.g. checking for a basket content or downloading an object.
 *
 */
public class DownloadClientBusyException extends Exception {

    /**
     * Thrown when an operation starts while another one still holds the busy flag.
     */
    private static final long serialVersionUID = -2487294487410069541L;
    public DownloadClientBusyException () {}
    
    public DownloadClientBusyException (String s) {
       super (s);
    }   
}
