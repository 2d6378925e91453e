package com.sap.fcms.dlclient;

import java.util.EventListener;

/**
 * Listeners are called on the thread that fired the event, which may be the background basket
 * thread rather than the caller's thread.
 */
public interface DownloadClientEventListener extends EventListener 
{
    /**
     * Fired when the connection state of the download client changes.
     * @param oEvent The current event.
     */ 
	public void ConnectionStateChanged(DownloadClientEvent oEvent);

    /**
     * Fires an event when the currently running background processi 
     * finished.
     * @param oEvent
     * @param iOperation The operation that was completed.
     * @param bOperationComplete True if the operation completes successful
     * and false if not.
     */
    public void BusyStateChanged(DownloadClientEvent oEvent, int iOperation, boolean bOperationComplete);

    /**
     * A new exception occured within the download client.
     * @param oEvent
     */
    public void ExceptionOccured(DownloadClientEvent oEvent);
    
    /**
     * The text that can be read from the status line has been 
     * changed.
     * @param oEvent
     * @param sLine The new status text.
     */
    public void StatusTextChange(DownloadClientEvent oEvent, String sLine);
}
