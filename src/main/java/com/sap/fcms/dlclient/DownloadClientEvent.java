package com.sap.fcms.dlclient;

import java.util.EventObject;

/**
 * Carries a snapshot of the busy and connected flags taken when the event was created; later
 * changes to the client are not reflected.
 */
public class DownloadClientEvent extends EventObject {
    private static final long serialVersionUID = 731685108561954450L;
    
	private boolean mblnBusy       = false;
	private boolean mblnConnected  = false;
	
    /**
     * Creates a new download client event.
     * @param source	The object on which the Event initially occurred.
     * @param blnBusy	True if the download client is busy.
     * @param blnConnected	True if the download client is connected.
     */
    protected DownloadClientEvent (Object source, boolean blnBusy, boolean blnConnected) 
    { 
      super(source);
      this.mblnBusy = blnBusy;
      this.mblnConnected = blnConnected;
    }
    
    /**
     * Returns a boolean that indicates that the download client
     * is busy.
     * @return true, if the download client is busy, false if not.
     */
    public boolean getBusy()
    {
    	return this.mblnBusy;
    }
    
    /**
     * If true, then the download client is connected 
     * to the SAP/DLM server, false otherwise.
     */
    public boolean getConnected()
    {
    	return this.mblnConnected;
    }
}
