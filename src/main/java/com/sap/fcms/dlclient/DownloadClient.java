package com.sap.fcms.dlclient;

import com.sap.fcms.dlmanager.Application;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.http.auth.AuthenticationException;

/**
 * This class represents the download client for the DLM. 
 */

public class DownloadClient {
		
	/**
	 * Operation codes passed to listeners in BusyStateChanged; OPERATION_NONE means no operation
	 * is running.
	 */
	public static final int OPERATION_NONE						= 0;
	public static final int OPERATION_CHECK_BASKETCONTENT		= 1;
	public static final int OPERATION_DOWNLOAD_ITEM			    = 2;
	public static final int OPERATION_ADD_ITEM				    = 3;
	public static final int OPERATION_WEBRFC				    = 4;
	
	private String						msSAPUrl					= "";
	private boolean						mbIsUseCertAuth				= false;
	private String						msSAPUserName				= ""; 
	private String						msSAPPassword				= "";
	private String						msCertPath					= "";
	private String						msPrvtKeyPassword			= "";
	private boolean						mbUseProxy					= false;
	private String						msProxyHost					= "";
	private int							miProxyPort					= 0;
	private String						msProxyUserName				= "";
	private String						msProxyPassword				= "";
	/**
	 * Set only by intCheckBusyState and cleared when an operation ends, so at most one operation
	 * runs at a time.
	 */
	private volatile boolean			mblnBusy					= false;
	private volatile boolean			mblnConnected				= false;
	private int							miCurrentOperation			= OPERATION_NONE;
	/**
	 * Only ever holds a GetBasketContentThread; interruptGetBasketContent casts it without
	 * checking.
	 */
	private Thread						moThread					= null;
	
	private Exception					moLastException				= null;	
	private Tracer						moTracer					= null;
	private SAPConnection				moConnection				= null;
	private BasketItems					moBasketItems				= null;
	private DownloadHistory				moHistory					= null;
	private LocalStatusItems			moStatusItems				= null;
	private Vector <DownloadClientEventListener> moListeners	    = new Vector<DownloadClientEventListener> ();

	/**
	 * This is the constructor for the download client.
	 */
	public DownloadClient(Tracer oTracer)
	{
		moTracer  = oTracer;
		// The history is loaded here from the user's home directory; a read failure leaves an
		// empty history.
		moHistory = new DownloadHistory();
		moStatusItems = new LocalStatusItems(moTracer);
	}
	
	/**
	 * Returns the current download history.
	 * @return The history items.
	 */
	public DownloadHistory getDownloadHistory()
	{
		return moHistory;
	}
	
	/**
	 * Gets the name of the server to which the client connects. 
	 * @return The host name (in lower case).
	 */
	public String getServerHostName()
	{
		// Falls back to a fixed text instead of null, so callers can show the value directly.
		if (moConnection != null)
			return moConnection.getEffectiveHostName().toLowerCase();
		
		return "not connected";
	}
	
	/**
	 * Returns the protocol of the currently connected system.
	 * @return The protocol (http | https)
	 */
	public String getServerProtocol()
	{
		if (moConnection != null)
			return moConnection.getEffectiveProtocl();
		
		return "http";		
	}
	
	/**
	 * Gets the last exception that has occured.
	 * @return The last exception that was thrown.
	 */
	public Exception getLastException()
	{
		return moLastException;
	}
	
	/**
	 * Gets a boolean value that indicates wether there is currently 
	 * some action running.
	 * @return True if the client is busy, fals if not.
	 */
	public boolean getBusy()
	{
		return mblnBusy;
	}
		
	/**
	 * This method adds a download client event listener to the internal list.
	 * @param DownloadClientEventListener l	
	 */
	public synchronized void addDownloadClientEventListener (DownloadClientEventListener l) {
        moListeners.add(l);
    }

	/**
	 * Removes an event listener from the client.
	 * @param DownloadClientEventListener l
	 */
    public synchronized void removeDownloadClientEventListener (DownloadClientEventListener l) {
        moListeners.remove(l);
    }
    
    /**
     * Returns true, if the download client is connected.
     * @return True, if it is connected, false if the connection 
     * 		is closed.
     */
    public boolean getConnected()
    {
    	return mblnConnected;
    }
	
    /**
     * Fires a change event for a new status text.
     * @param oEvent		The event for which this is fired.
     * @param sText			The new status text.
     */
	public void fireStatusTextChange (DownloadClientEvent oEvent, String sText) {
		Vector<DownloadClientEventListener> oCurrListeners = null; 
        synchronized (this) {
            // Listeners are called on a copy taken under the lock, so a listener may add or remove
            // listeners while the event is delivered.
            oCurrListeners = (Vector<DownloadClientEventListener>) moListeners.clone();
        }
	    for (int i=0; i < oCurrListeners.size(); i++) {
	    	DownloadClientEventListener oListener = oCurrListeners.elementAt(i);
	    	oListener.StatusTextChange(oEvent, sText);
        }
    }
	
	/**
	 * Fires an event for a busy state change.
	 * @param oEvent The event to throw.
	 * @param bSuccess True if the operation completed successful.
	 */
	public void fireBusyStateChanged (DownloadClientEvent oEvent, boolean bSuccess) {
		Vector<DownloadClientEventListener> oCurrListeners = null; 
        synchronized (this) {
            oCurrListeners = (Vector<DownloadClientEventListener>) moListeners.clone();
        }
	    for (int i=0; i < oCurrListeners.size(); i++) {
	    	DownloadClientEventListener oListener = oCurrListeners.elementAt(i);
	    	// Reports the operation code at the moment of firing, so callers set or reset
	    	// miCurrentOperation before or after this call on purpose.
	    	oListener.BusyStateChanged (oEvent, miCurrentOperation, bSuccess);
        }
    }
	
	/**
	 * Fires an event with the message, that a connection state has changed.
	 * @param oEvent
	 */
	public void fireConnectionStateChanged (DownloadClientEvent oEvent) {
		Vector<DownloadClientEventListener> oCurrListeners = null; 
        synchronized (this) {
            oCurrListeners = (Vector<DownloadClientEventListener>) moListeners.clone();
        }
	    for (int i=0; i < oCurrListeners.size(); i++) {
	    	DownloadClientEventListener oListener = oCurrListeners.elementAt(i);
	    	oListener.ConnectionStateChanged(oEvent);
        }
    }
	
	/**
	 * Fires an event that an exception has occured.
	 * @param oEvent
	 */
	public void fireExceptionOccuredEvent (DownloadClientEvent oEvent) {
		Vector<DownloadClientEventListener> oCurrListeners = null; 
        synchronized (this) {
            oCurrListeners = (Vector<DownloadClientEventListener>) moListeners.clone();
        }
	    for (int i=0; i < oCurrListeners.size(); i++) {
	    	DownloadClientEventListener oListener = oCurrListeners.elementAt(i);
	    	oListener.ExceptionOccured(oEvent);
        }
    }
	
	/**
	 * Sets the connection data like the name of the host and the logon information. 
	 * @param String sSAPUrl
	 * @param String sSAPUserName
	 * @param String sSAPPassword
	 * @param String sProxyHost
	 * @param int    iProxyPort
	 * @param String sProxyUserName
	 * @param String sProxyPassword
	 * @param boolean bUseProxy	 
	 * @throws DownloadClientBusyException
	 */
	public void setConnectionData(String sSAPUrl, boolean bIsUseCertAuth, String sSAPUserName, 
			String sSAPPassword, String sCertPath, String sPrvtKeyPassword, String sProxyHost, int iProxyPort, 
			String sProxyUserName, String sProxyPassword, boolean bUseProxy) throws DownloadClientBusyException {
		
		// Only stores the values; nothing is checked until the next connection is prepared.
		msSAPUrl = sSAPUrl;
		mbIsUseCertAuth = bIsUseCertAuth;
		msSAPUserName = sSAPUserName;
		msSAPPassword = sSAPPassword;
		msCertPath = sCertPath;
		msPrvtKeyPassword = sPrvtKeyPassword;
		msProxyHost = sProxyHost;
		miProxyPort = iProxyPort;
		msProxyUserName = sProxyUserName;
		msProxyPassword = sProxyPassword;
		mbUseProxy = bUseProxy;
	}
	
	/**
	 * Gets the basket content from the defined server.
	 * This method is doing this synchron!
	 * 
	 * @return True if successful.
	 * @throws DownloadClientBusyException
	 * @throws SAPIOException
	 * @see #getBasketItems
	 */
	public boolean synchronousCheckBasketContent() throws DownloadClientBusyException, SAPIOException
	{
		// Marks the client busy and fires a busy event; throws if another operation is running,
		// leaving that operation's state untouched.
		this.intCheckBusyState(false);
		try
		{
			this.miCurrentOperation = OPERATION_CHECK_BASKETCONTENT;
			this.moBasketItems = new BasketItems(this.moTracer);
			
			this.writeTrace ("Opening connection to : " + this.msSAPUrl);
			this.intPrepareConnectionObject();
	
			String sRequest = this.getUserBasketUri (this.msSAPUrl);
			// The request is sent on the calling thread and blocks until the server answers; there
			// is no retry here.
			SAPResponse oResponse = this.moConnection.getResponse("GET", sRequest, new Vector<> (), this.getRef());
			
			this.mblnConnected = true;
			fireConnectionStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected));			
						
			// Replaces the empty basket set above with the parsed response, so a failed parse
			// leaves the empty basket.
			this.moBasketItems = new BasketItems(oResponse.getInputStream(), this.msSAPUrl, this.moStatusItems, this.moTracer);
			
			synchronized(this)
			{
				this.mblnBusy = false;
				fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), true);
				this.miCurrentOperation = OPERATION_NONE;
			}
			
			return true;
		}
		catch(Exception ex)
		{
			writeTrace("Exception thrown: " + ex.getMessage());
			
			this.moLastException = ex;
			
			synchronized(this)
			{
				this.mblnBusy = false;
				this.miCurrentOperation = OPERATION_NONE;
				this.mblnConnected = false;				
				fireConnectionStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected));			
			}
			
			// Every failure after the busy check, including an authentication error, is wrapped
			// in SAPIOException with the original message only.
			throw new SAPIOException("Unabled to read the basket content: " + ex.getMessage());			
		}
	}
	
	/**
	 * Gets the basket content from the defined server.
	 * This is an asynchron operation, i.e. if it is done
	 * a BusyStateChange event is fired.
	 * @throws DownloadClientBusyException
	 */
	public void checkBasketContent() throws DownloadClientBusyException
	{
		// Busy is set before the thread starts, so a second call fails at once rather than
		// starting a second request.
		this.intCheckBusyState(false);
		this.miCurrentOperation = OPERATION_CHECK_BASKETCONTENT;
		GetBasketContentThread oThread = new
			GetBasketContentThread();
		this.moThread=oThread;
		oThread.start();
	}

	/**
	 * Can be called if the check basket content routine 
	 * is not done yet.
	 */
	public void interruptGetBasketContent()
	{
		if (this.moThread != null && this.moThread.isAlive())
		{
			GetBasketContentThread oGetter =
				(GetBasketContentThread) this.moThread;
			// setCancel clears the busy state itself; the thread then skips its own completion and
			// error events.
			oGetter.setCancel();
			this.moThread = null;
		}
	}
	
	/**
	 * Returns the items of the basket.
	 * @return A collection of basket items.
	 */
	public BasketItems getBasketItems()
	{
		return this.moBasketItems;
	}
	
	/**
	 * Coreates a download handler for a certain basket item 
	 * and sets up basic properties but does not start the 
	 * download itself.
	 * @param oItem
	 * @param sDownloadStore
	 */
	public DownloadHandler getDownloadHandler(BasketItem oItem, String sDownloadStore)
	{
		return new DownloadHandler(this, oItem, this.moStatusItems.getStatusItem(oItem.getDocKey()), this.moStatusItems, sDownloadStore, this.moTracer);
	}

	/**
	 * Get access to the local status items on the file system.
	 * @return The local items on disc.
	 */
	public LocalStatusItems getLocalStatusItems()
	{
		return this.moStatusItems;
	}	
	
	/**
	 * Gets the current connection instance.
	 */
	public SAPConnection getCurrentConnection()
	{
		return this.moConnection;
	}
	
	/**
	 * Deletes the download stream data for an object that was previously downloaded to the store.
	 * @param sStore
	 * @param sKey
	 * @throws DownloadClientBusyException
	 * @throws BasketContentStoreException
	 * @throws LocalObjectDataException 
	 */
	public void deleteLocalObjectData(String sStore, String sKey) throws DownloadClientBusyException, BasketContentStoreException, LocalObjectDataException
	{
		// This sets the busy flag and fires a busy event, which is then reset at the end of the
		// method, or when it fails.
		this.intCheckBusyState(false);
		try
		{
			LocalStatusItem oItem = this.moStatusItems.get(sKey);
			if (oItem != null)
			{
				boolean bOK = oItem.cleanupDownloadedData(sStore, this.moTracer);
			
				if (bOK == false)
				{
					throw new LocalObjectDataException(oItem.getLastError());
				}
				
				// Remove the item from local status.
				this.moStatusItems.remove(sKey);
			
				// Save the local items
				this.moStatusItems.saveLocalObjectInfo();			
			}
		}
		catch (Exception ex)
		{
			// Any failure ends the operation, so the client is no longer busy.
			this.mblnBusy = false;
			this.fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), false);
			throw ex;
		}

		// Reset the busy flag and user information
		this.mblnBusy = false;
		// When no status item exists for the key, only the busy state is reset and the event is
		// still fired.
		this.fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), true);		
	}
	
	/**
	 * Removes an object from the download basket and the items from the file sytem.
	 * @param sStore
	 * @param sKey
	 * @throws ItemNotFoundException
	 * @throws DownloadClientBusyException
	 * @throws BasketContentStoreException
	 * @throws LocalObjectDataException
	 * @throws SAPIOException
	 */
	public void removeFromDownloadBasket(String sStore, String sKey) throws ItemNotFoundException, DownloadClientBusyException, BasketContentStoreException, LocalObjectDataException, SAPIOException
	{
		this.intCheckBusyState(false);
		try
		{
			LocalStatusItem oItem = this.moStatusItems.get(sKey);
			if (oItem != null)
			{
				boolean bOK = oItem.cleanupDownloadedData(sStore, this.moTracer);
			
				if (bOK == false)
				{
					throw new LocalObjectDataException(oItem.getLastError());
				}
				
				// Remove the item from local status.
				this.moStatusItems.remove(sKey);
			
				// Save the local items
				this.moStatusItems.saveLocalObjectInfo();
			}
		
			// Before any basket check there is no basket, so no item is found.
			BasketItem oBasketItem = this.moBasketItems == null ? null : (BasketItem) this.moBasketItems.get(sKey);
			if (oBasketItem != null)
			{
				oBasketItem.removeFromBasket(this);
			
				// Reset the busy flag and user information
				this.mblnBusy = false;
				this.fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), true);
			}
			else
			{
				// Thrown after any local data for the key has already been deleted.
				throw new ItemNotFoundException("There is no item with the object id '" + sKey + "' in your download basket.");
			}
		}
		catch (Exception ex)
		{
			// Any failure ends the operation, so the client is no longer busy.
			this.mblnBusy = false;
			this.fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), false);
			throw ex;
		}
	}
	
	protected DownloadClient getRef()
	{
		return this;
	}
	
	/**
	 * Checks the busy state and throws an exception if someting is going on.
	 * If the optional parameter bNoFire is set to true, then no event is
	 * fired.
	 * @throws DownloadClientBusyException In case of an already running action.
	 */
	private synchronized void intCheckBusyState(boolean bNoFire) throws DownloadClientBusyException {
		
		// The check and the set happen under the same lock, so two threads cannot both become
		// busy.
		if (this.mblnBusy == true ) 
		{
			DownloadClientBusyException ex =
				new DownloadClientBusyException("The download client is already busy.");
			throw ex;
		}
		
		this.mblnBusy = true;
		if (bNoFire == false)
		{
			DownloadClientEvent ev = new DownloadClientEvent(this, this.mblnBusy, this.mblnConnected);
			this.fireBusyStateChanged(ev, true);
		}
	}
    
	private void intPrepareConnectionObject() throws MalformedURLException, InvalidProtocolException, AuthenticationException
	{
		// A new connection is built on every call, so changed connection data is picked up by the
		// next request.
		this.moConnection = null;
				
		if (this.moConnection == null)
		{
			if (mbIsUseCertAuth == true)
			{
				// Credentials are checked before any request; a blank value raises the same 401
				// text the retry loop stops on.
				if (this.msCertPath.trim().length() == 0 || this.msPrvtKeyPassword.trim().length() == 0)
				{
					throw new AuthenticationException("Certificate is not configured in the DLM (HTTP/1.1 401)");
				}
			}
			else
			{
				if (this.msSAPUserName.trim().length() == 0 || this.msSAPPassword.trim().length() == 0)
				{
					throw new AuthenticationException("Basic is not configured in the DLM (HTTP/1.1 401)");
				}				
			}
			
			this.moConnection = new SAPConnection(this.msSAPUrl, this.moTracer);
			this.moConnection.setSAPCredentials(this.msSAPUserName, this.msSAPPassword);
			this.moConnection.setSAPCertificate(this.msCertPath, this.msPrvtKeyPassword);
			this.moConnection.setIsUseCertAuth(mbIsUseCertAuth);
			this.moConnection.setProxyParameters(this.msProxyHost, this.miProxyPort, this.msProxyUserName, this.msProxyPassword);
			this.moConnection.setUseProxy(this.mbUseProxy);
		}
	}
    
	private class GetBasketContentThread extends Thread 
	{
		private volatile boolean mbCancel = false;
		
		public void setCancel()
		{
			synchronized(DownloadClient.this)
			{
				this.mbCancel = true;
				
				mblnBusy = false;
				// Fires false as the success flag so listeners can tell a cancel from a finished
				// check.
				fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), false);
				miCurrentOperation = OPERATION_NONE;
			}
		}
		
		@Override
   		public void run() 
   		{
       		try 
       		{ 
       			int iRetryCount = 0;
       			boolean bSuccess = false;
       			SAPResponse oResponse = null;
       			String sRequest;

				moBasketItems = new BasketItems(moTracer);
				sRequest = getUserBasketUri(msSAPUrl);
				
				writeTrace ("Connecting to: " + msSAPUrl);

				// At most five attempts: four with retries on failure, then a last one whose
				// failure reaches the catch block.
				while(!bSuccess && iRetryCount < 5) {
					intPrepareConnectionObject();
					if (iRetryCount < 4) {
						try {
							oResponse = moConnection.getResponse("GET", sRequest, new Vector<> (), getRef());
							bSuccess = true;
						} catch (Exception ex) {
							// no retry on 401 (unauthorized) or 403 (forbidden)
							if(String.valueOf(ex.getMessage()).contains("HTTP/1.1 401") || String.valueOf(ex.getMessage()).contains("HTTP/1.1 403")) throw ex;						
							bSuccess = false;
							iRetryCount++;
						}
						
						// If cancelled terminate loop
						if(mbCancel) iRetryCount = 10;
						continue;
					}
					
					// Last attempt: errors are passed on to the caller
					oResponse = moConnection.getResponse("GET", sRequest, new Vector<> (), getRef());
					bSuccess = true;
				}

				// After a cancel no events are fired, since setCancel has already reported the end
				// of the operation.
				if (!mbCancel)
				{
	    			mblnConnected = true;
	    			fireConnectionStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected));			
	    			moBasketItems = new BasketItems(oResponse.getInputStream(), msSAPUrl, moStatusItems, moTracer);
	    			
	    			synchronized(DownloadClient.this)
	    			{
	    				mblnBusy = false;						
	    				fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), true);
	    				miCurrentOperation = OPERATION_NONE;	
	    			}
				}
				
       		} 
			catch (Exception ex) 
           	{ 
				if (!mbCancel)
				{
					moLastException = ex;
					writeTrace("Exception thrown: " + ex.getMessage());
		        	writeTrace("Stack trace: " + ex.getClass());
					// This locks on the client, as intCheckBusyState does.
					synchronized(DownloadClient.this)
					{
						// The exception event is fired while still busy, before the busy and
						// connection states are reset.
						fireExceptionOccuredEvent(new DownloadClientEvent(this, mblnBusy, mblnConnected));
						mblnBusy = false;
						fireBusyStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected), false);
						miCurrentOperation = OPERATION_NONE;	
		            	mblnConnected = false;				
		            	fireConnectionStateChanged(new DownloadClientEvent(this, mblnBusy, mblnConnected));			
					}
				}
           	} 	
   		} 
	}
	    
	/**
     * Writes a trace message.
     * @param sMsg The message to write.
     */
    private void writeTrace(String sMsg)
    {
    	this.moTracer.trace(sMsg);
    }  
    
    /**
     * Creates the request URI for reading the basket content.
     * @return The URI with the client environment as parameters.
     */
    private String getUserBasketUri(String sHost)
    {
    	// Stays empty when encoding fails, so the request then goes out with an empty URI.
    	String sUri = "";

    	String sVMName		="";
    	String sOSName		="";
    	String sOSArch		="";
    	String sOSVersion	="";
    	String sJavaVendor	="";
    	String sJavaVersion	="";
    	String sJavaVMVersion="";
    	
    	try {
    		sJavaVersion    = System.getProperty("java.version");				
    	} catch (Exception e) {}

    	try {
    		sJavaVMVersion  = System.getProperty("java.vm.version");			
    	} catch (Exception e) {}

    	try {
    		sJavaVendor     = System.getProperty("java.vendor");				
    	} catch (Exception e) {}

    	try {
    		sVMName         = System.getProperty("java.vm.name");				
    	} catch (Exception e) {}

    	try {
    		sOSName         = System.getProperty("os.name");				
    	} catch (Exception e) {}

    	try {
    		sOSArch         = System.getProperty("os.arch");				
    	} catch (Exception e) {}

    	try {
    		sOSVersion      = System.getProperty("os.version");				
    	} catch (Exception e) {}
    	
    	try {
    		// Define the basic URI, then append the client environment.
    		if(sHost.contains("service")) {
    			sUri="/~form/download_basket?" + "_MODE=BASKET_CONTENT";
    	    	sUri += "&J_VERSION=" + URLEncoder.encode(sJavaVersion, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VM_VERSION=" + URLEncoder.encode(sJavaVMVersion, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VENDOR=" + URLEncoder.encode(sJavaVendor, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VM_NAME=" + URLEncoder.encode(sVMName, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_NAME=" + URLEncoder.encode(sOSName, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_ARCH=" + URLEncoder.encode(sOSArch, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_VERSION=" + URLEncoder.encode(sOSVersion, StandardCharsets.UTF_8.toString());    
    	    	// The client version is sent in both request forms.
    	    	sUri += "&_VERSION=" + Application.APP_VERSION;    		
    		} else {
    			sUri="/odata/svt/swdcuisrv/DownloadContentSet?" + "_MODE=BASKET_CONTENT";
    	    	sUri += "&J_VERSION=" + URLEncoder.encode(sJavaVersion, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VM_VERSION=" + URLEncoder.encode(sJavaVMVersion, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VENDOR=" + URLEncoder.encode(sJavaVendor, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&J_VM_NAME=" + URLEncoder.encode(sVMName, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_NAME=" + URLEncoder.encode(sOSName, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_ARCH=" + URLEncoder.encode(sOSArch, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&OS_VERSION=" + URLEncoder.encode(sOSVersion, StandardCharsets.UTF_8.toString());    
    	    	sUri += "&_VERSION=" + Application.APP_VERSION;    
    	    	sUri += "&$format=json&";    		
    		}
    	} catch (UnsupportedEncodingException e) {
    		this.moLastException = e;
        	writeTrace("Stack trace: " + e.getClass());
        	writeTrace("Exception thrown: " + e.getMessage());
    	}
       	  	     	
    	return sUri;
    }
}
