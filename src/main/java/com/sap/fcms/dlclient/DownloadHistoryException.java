package com.sap.fcms.dlclient;

/**
 * This exception is thrown in all cases when an error occures 
 * within the DownloadHistory object.
 */
public class DownloadHistoryException extends Exception {

    /**
     * Thrown when the history file cannot be read or written.
     */
    private static final long serialVersionUID = -2419679216651294349L;
    public DownloadHistoryException () {}
    
    public DownloadHistoryException (String s) {
       super (s);
    }   
}
