/*
 * Runs the download of one basket object on a background thread and reports progress to registered
 * listeners. ProcessItem starts a ProcessItemThread, which asks the server for the object's
 * version, checks any local files, requests the download start, downloads the components,
 * optionally saves the description, and finally sends the download end. The endpoint is picked by
 * whether the configured host setting contains "service": a line-based form endpoint if it does,
 * an OData JSON endpoint if not. Each stage runs only while no stop was requested and no earlier
 * stage set the fatal flag, and failures are written to the status item's protocol and passed to
 * listeners. The status item and status collection are shared with the thread and saved to disk
 * after the start and end steps.
 */
package com.sap.fcms.dlclient;

import com.sap.fcms.dlmanager.Application;
import com.sap.fcms.dlmanager.CAppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.stream.JsonParser;

/**
 * Holds the state shared between callers and the worker thread: the status item and collection it
 * updates, the listener list and the stop flag.
 */
public class DownloadHandler
{
	/**
	 * Set true by ProcessItem just before the thread starts and false by the thread as its last
	 * step; volatile so getDownloading sees the change from another thread.
	 */
	private volatile boolean        mblnDownloading     = false;
	/**
	 * Stored as Object and cast to ObjectDownloaderEventListener when an event is fired; add and
	 * remove are synchronized on the handler, the same lock the fire methods hold while copying
	 * it.
	 */
	private Vector<Object>          moDownloadListeners = new Vector<Object>();
	private Thread                  moWorkerThread      = null;
	private DownloadClient          moDLClient          = null;
	private BasketItem              moBasketItem        = null;
	private LocalStatusItem         moStatusItem        = null;
	private LocalStatusItems        moStatusItems       = null;
	/**
	 * Set by stopRequest and cleared when a new ProcessItemThread is built; the worker reads it
	 * only between stages, so a stage already running goes on to its end.
	 */
	private boolean                 mbStopRequested     = false;
	private String                  msDownloadStore     = "";
	private String                  msComponentInfo     = "";
	private Tracer moTracer = null;

	/**
	 * Stores the collaborators only; nothing runs until ProcessItem is called.
	 */
	public DownloadHandler(DownloadClient oDLClient, 
			               BasketItem oBasketItem, 
			               LocalStatusItem oStatusItem, 
                           LocalStatusItems oStatusItems, 
			               String sDownloadStore, Tracer oTracer)
	{
		super();
		msDownloadStore = sDownloadStore;
		moDLClient      = oDLClient;
		moBasketItem    = oBasketItem;
		moStatusItem    = oStatusItem;
		moStatusItems   = oStatusItems;
		moTracer        = oTracer;
	}

	public synchronized void addObjectDownloaderEventListener(ObjectDownloaderEventListener l)
	{
		moDownloadListeners.add(l);
	}

	public synchronized void removeObjectDownloaderEventListener(ObjectDownloaderEventListener l)
	{
		moDownloadListeners.remove(l);
	}

	public boolean getDownloading()
	{
		return mblnDownloading;
	}

    /**
     * Each call builds a new thread, and the flag is set before start so getDownloading returns
     * true as soon as this returns. The item passed here is the one named in requests, while
     * status updates use the basket item given to the constructor.
     */
    public synchronized void ProcessItem(BasketItem oItem, boolean bUseSubDir, boolean bSaveDescription)
    {
    	    moWorkerThread = new ProcessItemThread(oItem, bUseSubDir, bSaveDescription);
    	    mblnDownloading = true;
    	    moWorkerThread.start();
    }

	/**
	 * Only sets the stop flag; the worker is not interrupted and notices the flag at the next
	 * stage boundary.
	 */
	public synchronized void stopDownload()
	{
		stopRequest();
	}

	/**
	 * One pass over one object; mbTreatAsFatal is set by any failing stage and keeps all later
	 * stages from running.
	 */
	private class ProcessItemThread extends Thread
	{
		private BasketItem moItem     = null;
		private boolean    mbTreatAsFatal   = false;
		private boolean    mbUseSubDir = false;
		private boolean    mbSaveDescription = false;

		public ProcessItemThread(BasketItem oItem, boolean bUseSubDir, boolean bSaveDescription)
		{
			//--- Remember which object to process
			moItem = oItem;
			// Clearing the shared flag here discards a stop that was requested before ProcessItem
			// was called.
			mbStopRequested = false;
			mbUseSubDir = bUseSubDir;
			mbSaveDescription = bSaveDescription;
		}

		public void run()
		{
			// Stage order matters: the local check and the stored local version use the reported
			// version, and the component download needs the file table built by the start request.
			if (getStopRequested() == false && !mbTreatAsFatal)
			{
				getObjectInfo();
			}

			if (getStopRequested() == false && !mbTreatAsFatal)
			{
				prepareLocalObjects();
			}

			if (getStopRequested() == false && !mbTreatAsFatal)
			{
				moStatusItem.setLocalVersion(moBasketItem.getReportedVersion());
				startObjectDownload();
			}

			if (getStopRequested() == false && !mbTreatAsFatal)
			{
				// downloadComponents assigns the fatal flag rather than only setting it, so these
				// nested checks keep a failed download from saving the description or sending the
				// end request.
				downloadComponents();
				if (!mbTreatAsFatal)
				{
				    saveDescription();
				    if (!mbTreatAsFatal)
				    	stopObjectDownload();
				}
			}

			// After a failure the thread pauses five seconds before reporting termination; an
			// interrupt during the pause is ignored.
			if (mbTreatAsFatal)
			{
				//--- wait before moving to next object
				//---
				try
				{
					sleep(5000);
				}
				catch(Exception e)
				{
				}
			}

			// Termination is reported after a stop, a failure or success alike;
			// fireDownloadTerminated picks the protocol text from whether the basket item was
			// marked complete.
			moTracer.trace("Notifying subscribers of download state ...");
			//--- Synchronize with other threads and clients
			synchronized(this)
			{
				mblnDownloading=false;
				moTracer.trace("The download has terminated ...");
				fireDownloadTerminated(new ObjectDownloaderEvent(moItem, "The download terminated."));
			}
		}

		/**
		 * Sends the start request and hands the body to the parser for that endpoint. Errors from
		 * the JSON reader, including getString on a value that is not text, arrive here as
		 * JsonException or IllegalStateException and make the object fatal.
		 */
		private void startObjectDownload()
		{
			String            sHost    = "";
			SAPResponse       oResponse   = null;
			SAPConnection     oConnection = moDLClient.getCurrentConnection();
			fireComponentStatusUpdated(new ObjectDownloaderEvent(this,"Preparing to download this object ..."));

			//--- Request the download start for this object
			try
			{
				
				// A host setting containing "service" selects the form endpoint with key=value
				// lines; any other value, including the default, selects the OData endpoint with
				// JSON.
				sHost = new CAppSettings().getValue("SAP_URL", "");
				if(sHost.contains("service")){
				oResponse = oConnection.getResponse("GET", 
													"/~form/download_basket?_MODE=DOWNLOAD_START2&OBJID="  + 
															moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&",
													new Vector<>(), moDLClient);
				
				
				startObjectDownloadFromServiceMarketplace(oResponse.getInputStream());
				}else{
				oResponse = oConnection.getResponse("GET", 
						"/odata/svt/swdcuisrv/DownloadContentSet?_MODE=DOWNLOAD_START2&OBJID="  + 
								moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&$format=json&",
						new Vector<>(), moDLClient);
		
			startObjectDownloadFromSupportPortal(oResponse.getInputStream());
				}
			}
			catch(SAPIOException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"[SAPIOException] " + ex.getMessage()));
			}
			catch(MalformedURLException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"[MalformedURLException] " + ex.getMessage()));
			}
			catch(IOException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"An error occured while reading the object info from the SAP Support Portal"));
			}
			catch(JsonException | IllegalStateException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"The object information returned from the SAP Support Portal contains an error."));
			}
		}

		/**
		 * Reads the key=value reply: OBJID gives the object key, each DOWNLOAD line adds a
		 * four-slot array holding the key and URL, TOKEN lines fill the token slot, and the
		 * DESCRIPTION lines collect description text. The result becomes the local file table,
		 * which is then saved.
		 */
		private void startObjectDownloadFromServiceMarketplace(InputStream oStream)
		{
			int                   iPos           = 0;
			String                sKey           = "";
			String                sValue         = "";
			String                sDocKey        = "";
			String                sDataLine      = "";
			String[]              oString        = null;
			Vector<Object>                oDescription   = new Vector<Object>();
			Vector<Object>                oDownloadInfo  = new Vector<Object>();

		    try
		    {
		    	BufferedReader in = new BufferedReader(new InputStreamReader(oStream));

		    	//--- Read data line by line
		    	//---
				while ((sDataLine = in.readLine()) != null)
				{
					//--- Extract key and value
					//---
					iPos = sDataLine.indexOf('=');
					if (iPos > -1)
					{
						sKey   = sDataLine.substring(0, iPos);
						sValue = sDataLine.substring(iPos + 1, sDataLine.length());

						if (sKey.equals("OBJID"))
						{
							sDocKey = sValue.trim();
						}

						// A rejected URL makes the whole object fatal, but the loop keeps reading,
						// so every rejected URL is traced and reported.
						if (sKey.startsWith("DOWNLOAD"))
						{
							oString = new String[4];
							oString[0] = sKey; //--- filename
							if(this.isValid(sValue, sDocKey, oString[0])) //--- URL
							{
								oString[1] = sValue; //--- URL
								oDownloadInfo.add(oString);
							}else{
								mbTreatAsFatal = true;
								moTracer.trace("Failed to validate URL: " + sValue);
								fireReportObjectException(new ObjectDownloaderEvent(this, "Failed to validate URL"));
							}
						}

						// The token goes into the most recent DOWNLOAD array, so a TOKEN line must
						// follow its DOWNLOAD line. The name is the part after the first '_':
						// "TOKEN_ab" with value "xy" gives "ab=xy"; with no '_' indexOf returns -1
						// and the whole key is kept, giving "TOKEN=xy".
						if (sKey.startsWith("TOKEN"))
						{
							iPos = sKey.indexOf('_');
							oString[2] = sKey.substring(iPos + 1) + "=" + sValue; //--- TOKEN
						}

						if (sKey.equals("DESCRIPTION"))
						{
							oDescription.add(sValue);
						}
						
						// The conversion option is stored among the description lines behind a
						// fixed key prefix, with its value trimmed.
						if (sKey.equals("DESCRIPTION_CONVERSION"))
						{
							String sOption = "{1F3AAA90-4782-4632-8C5E-E92F7A7751E4}=" + sValue.trim();
							oDescription.add(sOption);
						}
						
					}
				}
				in.close();
			}
			catch (IOException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"An error occured while reading the object info from the SAP Support Portal"));
			}

			//--- Check the response to the Download_Start request
			if(!mbTreatAsFatal && !sDocKey.equalsIgnoreCase(moBasketItem.getDocKey()))
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"The SAP Support Portal returned an error while trying to start the download"));
			}

			//--- fill local file table here
			//---
			writeTrace("Number of URLs: " + oDownloadInfo.size());
			writeTrace("Description lines: " + oDescription.size());
			// The file table and the save are skipped after any failure, so a failed start leaves
			// the stored local info unchanged.
			if (!mbTreatAsFatal)
			    moStatusItem.prepareLocalFileInfo(oDownloadInfo, oDescription, mbUseSubDir, moTracer);

			//--- Write local information file to disk
			//---
			if (!mbTreatAsFatal)
			{
				// PARTIAL is stored before the information file is saved. Completion later
				// replaces it with COMPLETE.
				moStatusItem.setLocalStatus(LocalStatusItem.LOCALSTATUS_PARTIAL);
		    	try
		    	{
					moStatusItems.saveLocalObjectInfo();
				}
				catch(Exception ex)
				{
					mbTreatAsFatal = true;
					fireReportObjectException(new ObjectDownloaderEvent(this,ex.getMessage()));
				} 
		    }
		}
		
		/**
		 * Same steps as the form reader, but over JSON pairs: each "Name" key sets the current key
		 * and the next "Value" is applied to it, so Name must come before Value in each pair. The
		 * object key arrives as DOCKEY instead of OBJID.
		 */
		private void startObjectDownloadFromSupportPortal(InputStream oStream)
		{
			int                   iPos           = 0;
			String                sKey           = "";
			String                sDocKey        = "";
			String[]              oString        = null;
			Vector<Object>                oDescription   = new Vector<Object>();
			Vector<Object>                oDownloadInfo  = new Vector<Object>();

            JsonParser parser = Json.createParser(oStream);
		    while (parser.hasNext())
		    {
		        JsonParser.Event e = parser.next();
		        switch (e)
		        {
		        	case KEY_NAME: 
		        		switch (parser.getString())
		        		{
		        		    case "Name":
			        			// Moves to the value event so getString reads the value, which
			        			// must be a string or number.
			        			parser.next();
			        			sKey = parser.getString();
			        			break;
			        			
			        		case "Value":
			        			parser.next();
								if (sKey.equals("DOCKEY"))
								{
									sDocKey = parser.getString().trim();
								}

								if (sKey.startsWith("DOWNLOAD"))
								{
									oString = new String[4];
									oString[0] = sKey; //--- filename
									if(this.isValid(parser.getString(), sDocKey, oString[0])) //--- URL
									{
										oString[1] = parser.getString(); //--- URL
										oDownloadInfo.add(oString);
									}else{
										mbTreatAsFatal = true;
										moTracer.trace("Failed to validate URL: " + parser.getString());
										fireReportObjectException(new ObjectDownloaderEvent(this, "Failed to validate URL"));
									}
								}

								// As in the form reader, the token is attached to the latest
								// DOWNLOAD array.
								if (sKey.startsWith("TOKEN"))
								{
									iPos = sKey.indexOf('_');
									oString[2] = sKey.substring(iPos + 1) + "=" + parser.getString(); //--- TOKEN
								}

								if (sKey.equals("DESCRIPTION"))
								{
									oDescription.add(parser.getString());
								}
								
								if (sKey.equals("DESCRIPTION_CONVERSION"))
								{
									String sOption = "{1F3AAA90-4782-4632-8C5E-E92F7A7751E4}=" + parser.getString().trim();
									oDescription.add(sOption);
								}
								break;
						}
		        }
	    	}

			//--- Check the response to the Download_Start request
			if(!mbTreatAsFatal && !sDocKey.equalsIgnoreCase(moBasketItem.getDocKey()))
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"The SAP Support Portal returned an error while trying to start the download"));
			}

			//--- fill local file table here
			//---
			writeTrace("Number of URLs: " + oDownloadInfo.size());
			writeTrace("Description lines: " + oDescription.size());
			if (!mbTreatAsFatal)
			    moStatusItem.prepareLocalFileInfo(oDownloadInfo, oDescription, mbUseSubDir, moTracer);

			//--- Write local information file to disk
			//---
			if (!mbTreatAsFatal)
			{
				// Marked partial before the save, in the same order as the form reader, so the
				// saved file records an unfinished object.
				moStatusItem.setLocalStatus(LocalStatusItem.LOCALSTATUS_PARTIAL);
		    	try
		    	{
					moStatusItems.saveLocalObjectInfo();
				}
				catch(Exception ex)
				{
					mbTreatAsFatal = true;
					fireReportObjectException(new ObjectDownloaderEvent(this,ex.getMessage()));
				} 
		    }
		}
		
		//--- Accepts only URLs whose host belongs to one of the known download domains
		private boolean isValid(String sUrl, String sObjKey, String sFileName)
		{
			try {
				// A string that is not a URL throws here and is rejected after a trace.
				URL oURL = new URL(sUrl);
				// The host is lowercased, so its case never matters, and only the host is checked,
				// not the scheme or path. Each suffix begins with a dot, so the host needs a label
				// before it: a host equal to a suffix without its dot, or one whose last label
				// only ends in the same letters, matches none.
				String host = oURL.getHost().toLowerCase();
				String[] validDomainSubNames = {".sap-ag.de", ".sap.com", ".akadns.net", ".akamai.net", ".akamaidrm.net", ".akamaiedge.net", ".deploy.akamaitechnologies.net", ".edgekey.net", ".edgesuite.net"};
				for(int i = 0; i < validDomainSubNames.length ; i++)
				{
					if(host.endsWith(validDomainSubNames[i]))
						return true;
				}
				return false;
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				moTracer.trace(e.toString());
				return false;
			}
				
			
		}
		
		/**
		 * Requests the object's version information from the endpoint chosen by the host setting
		 * and lets the item parse the body, given the host setting as well; each failure kind
		 * makes the object fatal with its own message.
		 */
		private void getObjectInfo()
		{
			String sHost = "";
			SAPResponse       oResponse   = null;
			SAPConnection     oConnection = moDLClient.getCurrentConnection();
			try
			{
				sHost = new CAppSettings().getValue("SAP_URL", "");
				if(sHost.contains("service")){
				oResponse = oConnection.getResponse("GET", 
													"/~form/download_basket?_MODE=OBJECT_VERSION&OBJID=" + 
													moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&",
													new Vector<>(), moDLClient);
				}else
				{
					oResponse = oConnection.getResponse("GET",
														"/odata/svt/swdcuisrv/DownloadContentSet?_MODE=OBJECT_VERSION&OBJID=" + 
														moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&$format=json&",
													new Vector<>(), moDLClient);
				}
				moItem.parseStatusInfo(oResponse.getInputStream(), sHost);
			}
			catch(SAPIOException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"[SAPIOException] " + ex.getMessage()));
			}
			catch(MalformedURLException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"[MalformedURLException] " + ex.getMessage()));
			}
			catch(IOException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"An error occured while reading the object info from the SAP Support Portal"));
			}
			catch(ResponseParseException ex)
			{
				mbTreatAsFatal = true;
				fireReportObjectException(new ObjectDownloaderEvent(this,"The object information returned from the SAP Support Portal contains an error."));
			}
		}

		/**
		 * Runs only when the status item already has local files, as when a download is continued:
		 * checkLocalObject compares them with the reported version, and a false result becomes
		 * fatal with a summary message.
		 */
		private void prepareLocalObjects()
		{
			boolean            bStoreDataChanged = false;



			if (moStatusItem.hasLocalFiles())
			{
				//--- Go through all the files locally available and check whether they are OK ...
				//---
			    if (!moStatusItem.checkLocalObject(getRef(), moBasketItem.getReportedVersion(), moTracer))
			    {
			    	mbTreatAsFatal = true;
			    }
	
			    //--- Write local information file to disk
			    //---
			    if (bStoreDataChanged)
			    {
			    	try
			    	{
			    		moStatusItems.saveLocalObjectInfo();
					}
					catch(Exception ex)
					{
						mbTreatAsFatal = true;
						fireReportObjectException(new ObjectDownloaderEvent(this,ex.getMessage()));
					}
			    }

			    if (mbTreatAsFatal)
			    {
			    	fireReportObjectException(new ObjectDownloaderEvent(this,"Preparing the local file(s) for download continuation failed."));
			    }
			}
		}

		/**
		 * The status item does the component transfers and gets the handler and this thread for
		 * its callbacks; a false result marks the object fatal, and a true one clears the flag.
		 */
		private void downloadComponents()
		{
			SAPConnection     oConnection = moDLClient.getCurrentConnection();

			mbTreatAsFatal = !moStatusItem.downloadComponents(getRef(), oConnection, moDLClient, this, moTracer);
		}

		/**
		 * Without the option the fatal flag is left as it was.
		 */
		private void saveDescription()
		{
			if (mbSaveDescription)
				mbTreatAsFatal = !moStatusItem.saveDescriptionData(getRef(), moTracer);
		}

		/**
		 * Sends the end request only when the status item reports every component downloaded; if
		 * not, nothing is sent, no error is reported and the object is never marked complete.
		 */
		private void stopObjectDownload()
		{
			boolean            bFinished  = true;
			boolean            bError  = false;

			writeTrace("checking the status of this object...");
			//--- checks that will enable the object to be saved as completed
			//---
			bFinished = moStatusItem.componentsDownloaded();

			//--- Call download_end of the SAP Support Portal
			//---
			if (bFinished)
			{
				writeTrace("Saving status in the SAP One Support Portal ...");
                fireComponentStatusUpdated(new ObjectDownloaderEvent(this,"Updating Object Status in your Download Basket ..."));
                String  sDataLine  = "";
                BufferedReader in = null;
			    SAPResponse       oResponse   = null;
				SAPConnection     oConnection = moDLClient.getCurrentConnection().getBasicClone();
			    try
			    {
					String sHost = new CAppSettings().getValue("SAP_URL", "");
					System.out.println("Download Complete: " + moStatusItem.getLocalStatus());
						if(sHost.contains("service")){
						oResponse = oConnection.getResponse("GET", 
															  "/~form/download_basket?_MODE=DOWNLOAD_END&OBJID=" + 
                                                              moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&",
                                                              new Vector<>(), moDLClient);
						if (!mbTreatAsFatal)
						{
                            try
							{
                            	// A body length of zero or less counts as success; otherwise any
                            	// line containing "error" in any case, such as "ERROR: x", makes
                            	// the end request fail.
                            	if (oResponse.getContentLength() > 0)
                            	{
                                    in = new BufferedReader(new InputStreamReader(oResponse.getInputStream()));
                                    while ((sDataLine = in.readLine()) != null)
                                    {
                                    	sDataLine = sDataLine.toLowerCase();
                                    	if(sDataLine.indexOf("error") >= 0)
                                    	{
                                    		bError = true;
                                    	}
                                    }
                                    in.close();
                                    if(bError)
                                    {
                                    	mbTreatAsFatal = true;
                                    	fireReportObjectException(new ObjectDownloaderEvent(this,"Unable to save the download end status in the SAP Support Portal."));
                                    }
                            	}
							}
							catch (Exception ex)
							{
								mbTreatAsFatal = true;
								fireReportObjectException(new ObjectDownloaderEvent(this,"Unable to save the download end status in the SAP Support Portal."));
							}
						}
						}else
						{
							oResponse = oConnection.getResponse("GET",
									  "/odata/svt/swdcuisrv/DownloadContentSet?_MODE=DOWNLOAD_END&OBJID=" + 
                                       moItem.getDocKey() + "&_VERSION=" + Application.APP_VERSION + "&$format=json&",
                                    new Vector<>(), moDLClient);
							if (!mbTreatAsFatal)
							{
								int iStatus = 0;
								String sKey = "";
								JsonParser parser = Json.createParser(oResponse.getInputStream());
								// Failure is assumed until a finished BASKETSTATUS is seen. A
								// non-numeric status throws, and the outer catch reports that as a
								// failed end request.
								bError = true;
								while (parser.hasNext())
								{
									JsonParser.Event e = parser.next();
									switch (e)
									{
									case KEY_NAME: 
										switch (parser.getString())
										{
										    case "Name":
											    parser.next();
											    sKey = parser.getString();
											    break;
											    
											case "Value":
												parser.next();
												if (sKey.equals("BASKETSTATUS"))
												{
													// Any BASKETSTATUS equal to the finished code clears
													// the error, even if another BASKETSTATUS pair does
													// not match.
													iStatus = Integer.parseInt(parser.getString());
													if(iStatus == BasketItem.BASKETSTATUS_DL_FINISHED)
													{
														bError = false;
													}
												}
												break;
										}
									}	
								}
								if(bError)
								{
									mbTreatAsFatal = true;
									fireReportObjectException(new ObjectDownloaderEvent(this,"Unable to save the download end status in the SAP Support Portal."));
								}	
							}
						}
				}
				catch (Exception ex)
				{
					mbTreatAsFatal = true;
					fireReportObjectException(new ObjectDownloaderEvent(this,"Unable to save the download end status in the SAP Support Portal."));
				}

				// Completion is recorded only after the end request succeeded; if the save throws,
				// the basket item is not marked complete and no history entry is added, so
				// termination is reported as a pause.
				if (!mbTreatAsFatal)
				{
					//--- Write local information file to disk
					//---
			    	try
			    	{
			    		// The entry stays in the collection with its final status, so its local
			    		// files can be deleted later. History is updated only after that save succeeds.
                        moStatusItem.setLocalStatus(LocalStatusItem.LOCALSTATUS_COMPLETE);
			    		moStatusItems.saveLocalObjectInfo();
			    		moBasketItem.setDownloadComplete(true);
			    		moDLClient.getDownloadHistory().addHistoryEntry(moBasketItem);
					}
					catch(Exception ex)
					{
						mbTreatAsFatal = true;
						fireReportObjectException(new ObjectDownloaderEvent(this,"Saving the current status to the local information file failed."));
					}
				}
			}
		}
	}

	private void writeTrace(String sMsg)
	{
		moTracer.trace(sMsg);
	}

	/**
	 * Writes the completion or pause message to the protocol, then notifies a copy of the listener
	 * list. Copying under the handler's lock and calling outside it lets a listener add or remove
	 * listeners during its callback without changing this loop; the other fire methods work the
	 * same way.
	 */
	public void fireDownloadTerminated(ObjectDownloaderEvent oEvent)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;

		if (moBasketItem.getDownloadComplete() == true)
		{
            moStatusItem.addProtocolMessage("The object download completed successfully.",   ProtocolEntry.ENTRYTYPE_INFO);
		}
		else
		{
            moStatusItem.addProtocolMessage("The object download was paused.",   ProtocolEntry.ENTRYTYPE_INFO);
		}

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.DownloadTerminated(oEvent, moStatusItem);
		}
	}

	/**
	 * The message is written as an exception entry before notifying, so the protocol holds it even
	 * with no listeners.
	 */
	public void fireReportObjectException(ObjectDownloaderEvent oEvent)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;

        moStatusItem.addProtocolMessage(oEvent.getMessage(), ProtocolEntry.ENTRYTYPE_EXCEPTION);

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.ReportObjectException(oEvent);
		}
	}

	/**
	 * Codes 400 to 499 set global status NOT_AUTH, and code 99 sets status 5. Any other code only
	 * logs and notifies.
	 */
	public void fireReportObjectException(ObjectDownloaderEvent oEvent, int iErrCode)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;

        moStatusItem.addProtocolMessage(oEvent.getMessage(), ProtocolEntry.ENTRYTYPE_EXCEPTION);
        // The two checks cover separate codes: 404 sets NOT_AUTH, 99 sets 5, and 398 or 500 change
        // nothing.
        if (iErrCode > 399 && iErrCode < 500)
        {
        	//--- The object was not found
        	moBasketItem.setGlobalStatus(BasketItem.GLOBALSTATUS_NOT_AUTH);
        }
        if (iErrCode == 99)
        {
        	//--- Functional problem
        	moBasketItem.setGlobalStatus(5);
        }

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.ReportObjectException(oEvent);
		}
	}

	/**
	 * Passes progress text to listeners without a protocol entry, unlike the exception and object
	 * status events.
	 */
	public void fireComponentStatusUpdated(ObjectDownloaderEvent oEvent)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.ComponentStatusUpdated(oEvent);
		}
	}

	/**
	 * Like fireComponentStatusUpdated, this notifies without writing to the protocol.
	 */
	public void fireActionStateChanged(ObjectDownloaderEvent oEvent)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.ActionStateChanged(oEvent);
		}
	}

	/**
	 * Writes the message as an info entry, then notifies.
	 */
	public void fireObjectStatusUpdated(ObjectDownloaderEvent oEvent)
	{
		Vector<Object>               oCurrListeners;
		ObjectDownloaderEventListener oListener;
		
		moStatusItem.addProtocolMessage(oEvent.getMessage(),  ProtocolEntry.ENTRYTYPE_INFO);

		//--- Synchronize with other threads and clients
		synchronized(this)
		{
			oCurrListeners = (Vector<Object>)moDownloadListeners.clone();
		}
		for (int i=0;i<oCurrListeners.size();i++)
		{
			oListener=(ObjectDownloaderEventListener)oCurrListeners.elementAt(i);
			oListener.ObjectStatusUpdated(oEvent);
		}
	}

	/**
	 * Read by the worker between stages; stopRequest sets it and only the thread constructor
	 * clears it.
	 */
	protected boolean getStopRequested()
	{
		return mbStopRequested;
	}

	protected void stopRequest()
	{
		mbStopRequested = true;
	}

	public String getDownloadStore()
	{
		return msDownloadStore;
	}

	/**
	 * Stores the text returned by getComponentInfo; no other method of this class uses it.
	 */
	protected void setCompenentInfo(String sInfo)
	{
		msComponentInfo = sInfo;
	}

	public String getComponentInfo()
	{
		return msComponentInfo;
	}

	/**
	 * Inner-class code calls this because inside ProcessItemThread "this" is the thread, while the
	 * status item needs the handler for its callbacks.
	 */
	protected DownloadHandler getRef()
	{
		return this;
	}

	/**
	 * Returns the same collection the worker saves, so callers see the statuses it writes.
	 */
	protected LocalStatusItems getLocalStatusItems()
	{
		return moStatusItems;
	}
}
