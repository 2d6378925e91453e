package com.sap.fcms.dlclient;

import java.util.EventListener;

/**
 * This interface must be implemented for event capturing of the downloader events. 
 * @see com.sap.fcms.dlclient.ObjectDownloaderEvent
 */
public interface ObjectDownloaderEventListener extends EventListener
	{
	
	/**
	 * The download representation has been finished.
	 * If the download has been terminated for an unexpected reason
	 * a status item, which contains the exception information, is
	 * passed as second parameter.
	 * Be aware, that this event is fired within the firing thread
	 * context and not within an extra event dispatcher thread. 
	 * If you have to update the GUI of your application,
	 * you must use the "invokeLater" method of the Swing library
	 * to prevent from concurrent GUI updates.   
	 */
	void DownloadTerminated(ObjectDownloaderEvent oEvent, LocalStatusItem oItem);
	
	/**
	 * The status of any object has been changed.
	 * The new status of the object which is concerned to this change
	 * can be fetched out of the event object.
	 * Be aware, that this event is fired within the download
	 * thread context and not within an extra event dispatcher thread. 
	 * If you have to update the GUI of your application,
	 * you must use the "invokeLater" method of the Swing library
	 * to prevent from concurrent GUI updates.   
	 */
	void ObjectStatusUpdated(ObjectDownloaderEvent oEvent);
	
	/**
	 * An exception has been reported for an object.
	 * @param oEvent Event instance of the download representation
	 */
	void ReportObjectException(ObjectDownloaderEvent oEvent);
	
	/**
	 * A component of the component set for a critical component has been completed.
	 * @param oEvent Event instance of the download representation
	 */
	void ComponentStatusUpdated(ObjectDownloaderEvent oEvent);
	
	/**
	 * The supported state of a download actions changed (e.g. download running /
	 * download stopped). The changed action state can be fetched out of the
	 * event.
	 * @see com.sap.fcms.dlclient.ObjectDownloaderEvent
	 * @param oEvent event of the download representation 
	 */
	void ActionStateChanged(ObjectDownloaderEvent oEvent);
	
	}
