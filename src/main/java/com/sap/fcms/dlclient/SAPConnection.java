package com.sap.fcms.dlclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * This class is used to handle SAP request connections.
 * A SAP connection is given by the tuple (host, port, protocol).
 * The class can be used to send requests to the host specified 
 * in a connection parameter set. The response will contain all
 * data of the http response (header fields, status codes and 
 * payload data).
 */
public class SAPConnection {

	/** Supported protocols and their default ports */
	static final String PROTOCOL_HTTP = "http";
    static final String PROTOCOL_HTTPS = "https";
    static final int DEFAULTPORT_HTTP = 80;
    static final int DEFAULTPORT_HTTPS = 443;
    /**
     * Passed as the connection timeout; with the standard Java networking classes 0 usually means
     * wait without limit.
     */
    static final int DEFAULT_TIMEOUT = 0;
    
    
    /**
     * A port of -1 (what URL.getPort returns when no port is given) maps to 80 for http or 443 for
     * https, ignoring case. For any other protocol it gives 0. Any other port value, including 0,
     * is returned unchanged.
     */
    public static final int getPort(String sProtocol, int iPort){
    	int iResult = 0;
    	
    	//if a port number is specified, this port number 
    	//is the underlying port number
		//--------------------------------------------------
    	if (iPort == -1){
    		
    	    //check if http or https
    		//--------------------------------------------------
    		if (sProtocol.equalsIgnoreCase(SAPConnection.PROTOCOL_HTTP))
    		    iResult = SAPConnection.DEFAULTPORT_HTTP;
    	    else if (sProtocol.equalsIgnoreCase(SAPConnection.PROTOCOL_HTTPS))
    	        iResult = SAPConnection.DEFAULTPORT_HTTPS;
    		
    	} else {
    		//set specified port number
    		//--------------------------------------------------
    		iResult = iPort;
    	}
    	
        //return result
        //--------------------------------------------------
        return iResult;

    }
    

	/** Timeout of a connection to establish in milliseconds */
    private int miTimeOut = 0;

    /** SAP host port */
    private int miPort = 0;
    
    /** SAP host protocol */
    private String msProtocol = "";
    
    /** SAP host name */
    private String msHostName = "";
    
    /** Use of certificate based authentication */
    private boolean mbIsUseCertAuth = false;

    /** SAP user name */
    private String msUserName = "";
    
    /** SAP user password */
    private String msPassword = "";
    
    /** SAP client certificate  */
    private String msCertPath = "";
    
    /** SAP client certificate */
    private String msPrvtKeyPassword = "";
    
    /** SAP proxy port */
    private int miProxyPort = -1;

    /** SAP proxy host name */
    private String msProxyHost = "";
    
    /** SAP proxy user name */
    private String msProxyUserName = "";
    
    /** SAP proxy user password */
    private String msProxyPassword = "";
    
    /** Flag for proxy usage */
    private boolean mblnUseProxy = false;
    
    //effectively used connection parameters
    //--------------------------------------------------
    /** effective host to use */
    private String msEffectiveHost = "";
	
    /** effective port to use */
	private int miEffectivePort = -1;
    
    /** effective protocol for the connection, could be http instead of https */
	private String msEffectiveProtocol = "";

	
	/** Tracer to print all trace messages in the common trace write */
	private Tracer moTracer = null;

	
	
	/**
     * Constructor for server requests
     * @param oURL URL to parse and prepare
     */
    public SAPConnection(URL oURL,Tracer oTracer)throws InvalidProtocolException,MalformedURLException  {
    	// Only protocol, host and explicit port are taken from the URL; path, query and user info
    	// are dropped.
    	this(oURL.getProtocol(),oURL.getHost(),oURL.getPort(),oTracer);
    }

    
	/**
     * Constructor for server requests
     * @param sURL URLstring to parse and prepare
     */
    public SAPConnection(String sURL,Tracer oTracer) throws InvalidProtocolException,MalformedURLException  {
    	// The string is parsed three times, once for each part; a malformed string fails on the
    	// first parse with MalformedURLException.
    	this(new URL(sURL).getProtocol(),new URL(sURL).getHost(),new URL(sURL).getPort(),oTracer);
    }
    

    /**
     * Constructor for server requests
     * @param sProtocol protocol of the SAPRFC-Server (http or https)
     * @param sSAPHost SAP host name
     * @param iPort SAP host port
     */
    public SAPConnection(String sProtocol, String sSAPHost, int iPort,Tracer oTracer) throws InvalidProtocolException,MalformedURLException  {
    
    	//set tracer
    	//--------------------------------------------------
    	moTracer=oTracer;
    			
    	// Only the validity check uses the lower-cased form. msProtocol keeps the caller's casing,
    	// so "HTTPS" passes and is stored as "HTTPS". getPort still maps it correctly because it
    	// compares ignoring case.
    	String siProtocol = sProtocol.toLowerCase();
        
        //check protocol; only http and https are allowed
        //--------------------------------------------------
        if (!siProtocol.equals(SAPConnection.PROTOCOL_HTTP) 
                && !siProtocol.equals(SAPConnection.PROTOCOL_HTTPS)){    
    
        	// A null protocol never reaches this point, because toLowerCase above throws
        	// NullPointerException first.
        	throw new InvalidProtocolException("The protocol '" 
                    + sProtocol + "' is not supported."); 
        }
        
        //retrieve target port number
        //--------------------------------------------------
        miPort = SAPConnection.getPort(sProtocol,iPort);

        //set connection information
        //--------------------------------------------------
		msProtocol = sProtocol;
    	msHostName = sSAPHost;
		// Always starts at 0 whatever the caller wants; setTimeOut must be called afterwards to
		// change it.
		miTimeOut = SAPConnection.DEFAULT_TIMEOUT;
		msEffectiveHost = sSAPHost;
		msEffectiveProtocol = sProtocol;
		// Until the first getResponse the effective target equals the configured one; afterwards
		// it follows whatever the last request resolved to.
		miEffectivePort = miPort;
     }
    

  	/**
  	 * Returns the proxy port to use.
  	 * @see #getProxyPort()
     * @return int miProxyPort proxy port
     **/
    public int getProxyPort() {
        return miProxyPort;
    }

    
    /**
  	 * Returns the proxy host to use.
  	 * @see #getProxyHost()
     * @return String msProxyHost proxy host
     **/
	public String getProxyHost() {
	    return msProxyHost;
	}
	
	
	/**
  	 * Returns the user to use for proxy authentification.
  	 * @see #getProxyUserName()
     * @return String msProxyUserName user to use for the proxy authentification
     **/
	public String getProxyUserName() {
	    return msProxyUserName;
	}
	
	
	/**
  	 * Returns the password of the user to use.
  	 * @see #getProxyUserName()
     * @return String msProxyPassword password of the user for the proxy authentification
     **/
	public String getProxyPassword() {
	    return msProxyPassword;
	}
        

	/**
  	 * Returns the username to use for the RFC-server connection.
  	 * @see #setSAPCredentials(String, String)
     * @return String msUserName user name of the RFC-client connection user
     **/
	public String getUserName() {
		return msUserName;
	}
	        

	/**
  	 * Returns the password of the user to use for the RFC-server connection.
  	 * @see #setSAPCredentials(String, String)
     * @return String msPassword password of the user for the RFC-client connection user
     **/
	public String getPassword() {
		return msPassword;
	}

	
	/**
  	 * Returns True if a proxy will be used.
  	 * @see #setUseProxy(boolean) 
     * @return boolean flag for the proxy usage
     **/
	public boolean getUseProxy() {
		return mblnUseProxy;
	}
	
	
	/**
  	 * Returns a proxy timeout value (define the maximum duration of a data transfer
  	 * with the proxy server) to use.
  	 * @see #getTimeOut()
     * @return int time out value for the data transfer
     **/
	public int getTimeOut() {
		return miTimeOut;
	}


	/**
  	 * Returns the target host name.
  	 * @see #getHostName()
     * @return String connection target host name
     **/
	public String getHostName() {
		return msHostName;
	}

	
	/**
  	 * Returns the target protocol.
  	 * @see #getProtocol()
     * @return String connection protocol
     **/
	public String getProtocol() {
		return msProtocol;
	}


	/**
  	 * Returns the target port.
  	 * @see #getPort()
     * @return int connection target port
     **/
	public int getPort() {
		return miPort;
	}
	


	/**
	* Returns the effective port number to use. This port number
	* may differ in the case of http to https redirects with the
	* original port number.
	* @see #getEffectiveHostName()
	*  
	* @return port number to use for the request.
	**/
	public int getEffectivePort() {
		return this.miEffectivePort;    
	}
	
	
	/**
	 * Sets the effective port to use to the specified value.
	 *
	 * @param iEffectivePort port number
	 */
	public void setEffectivePort(int iEffectivePort) {
	   this.miEffectivePort = iEffectivePort;    
	}	


	/**
	 * Returns the effective host name to use. This host name may
	 * differ from the one specified within the initialisation of
	 * the request object.
	 * Effective means in this case that the host may differ from the
	 * address specified within the URL request string.
	 * <p>
	 * @see #getEffectivePort()
	 *  
	 * @return 'effective' host name for the usage in the request.
	 */
	public String getEffectiveHostName() {
	    return msEffectiveHost;    
	}
	

	
	/**
	* Returns the effective protocol to use.
	* @return String effective protocol
	*/
	public String getEffectiveProtocl() {
	    return msEffectiveProtocol;    
	}	

	/**
  	 * Defines the timeout value (define the maximum duration of a data transfer
  	 * with the SAP server) to use.
  	 * @see #getTimeOut()
     * @param iTimeOut time out value for the data transfer
     **/
	public void setTimeOut(int iTimeOut) {
		miTimeOut = iTimeOut;
	}	        
	    
	
    /**
	 * Set SAP connection credentials for the request to the RFC-enabled server.
	 * @see #getUserName()
	 * @see #getPassword()
     * @param sUserName user name
     * @param sPassword password
     */
    public void setSAPCredentials(String sUserName, String sPassword) {
        
	    //assign connection parameter
		//--------------------------------------------------
	    
	    msUserName = sUserName;
	    msPassword = sPassword;
		        
	}


    /**
	 * Set certificate based SAP connection credentials for the request to the RFC-enabled server.
	 * @param sCertPath path to certificate
	 * @param sPrvtKeyPassword password for the private key
     */
    public void setSAPCertificate(String sCertPath, String sPrvtKeyPassword) {
        
		//assign connection parameter
    	//					   
    	msCertPath = sCertPath;
	    msPrvtKeyPassword = sPrvtKeyPassword;
		        
	}


    /**
     * Set the flag indicating the use of certificates for authentication
     * @param isUseCertAuth certifiacte use
     */
    public void setIsUseCertAuth(boolean isUseCertAuth) {
        
        //assign value
		//--------------------------------------------------
	    
	    mbIsUseCertAuth=isUseCertAuth;
	    
	}

    
	/**
	 * Returns the path to the certificate configuration.
	 * @return File path
	 */
	public String getCertificatePath() {
		return msCertPath;
	}


	/**
  	 * Returns the password for the private key.
	 * @return String password for private key
	 */
	public String getPrvtKeyPassword() {
		return msPrvtKeyPassword;
	}


    /**
     * Returns flag for certifiacte based authentication
     * @see #setIsUseCertAuth(boolean)
     * @return authentication flag
     */
    public boolean isUseCertAuth() {
        
    	return mbIsUseCertAuth;
	    
	}

    
    /**
	 * Define a proxy server for request transport.
	 * @param bUseProxy are we using proxy
	 */
	public void setUseProxy(boolean bUseProxy) {
			             
		//assign proxy parameter flag
		//--------------------------------------------------
        mblnUseProxy = bUseProxy;		    
	    
	}
	
	
	/**
	* Define a proxy server for request transport.
	* @param sProxyHost proxy host
	* @param iProxyPort proxy port
	* @param sProxyUserName proxy user
	* @param sProxyPassword proxy user password
	*/
	public void setProxyParameters(String sProxyHost
							, int iProxyPort, String sProxyUserName
							, String sProxyPassword) {
		    
			//assign proxy parameters
			//--------------------------------------------------
			msProxyHost = sProxyHost;
		    miProxyPort = iProxyPort;
		    msProxyUserName = sProxyUserName;
		    msProxyPassword = sProxyPassword;
		    
	}

	
	
	/**
     * Send a request to the server and retrieve the response.
	 * @param sMethod request method (GET,POST,PUT)
     * @param sRequest HTTP request
     * @param oCallHeaders request header fields
     * @param oClient client process stub
     * @return SAPResponse response of the request
     * @throws SAPIOException will be thrown if connection cannot be established
     * @throws MalformedURLException will be thrown if the URL is not well-formed
     */
    public SAPResponse getResponse(String sMethod, String sRequest
                                  , Vector<Object> oCallHeaders
                                  , DownloadClient oClient) throws SAPIOException
                                                                    , MalformedURLException {
		
        //status text
        //--------------------------------------------------
        Vector<Object> oHeaders = (Vector<Object>) oCallHeaders.clone(); 
	    // This status event always reports the effective host, so after a redirect it names the
	    // redirect target, not the configured host.
	    oClient.fireStatusTextChange(new DownloadClientEvent(
	            this,true,false), "Connecting to " +this.msEffectiveHost);
	    // The request is built from the configured host, port and protocol, not the effective
	    // ones, so every call starts from the original target.
	    SAPRequest oRequest = null;
	    SAPResponse oResponse = null;
			    
        //create request object
        //--------------------------------------------------
	    oRequest =
	        new SAPRequest(this, oHeaders, sMethod, msProtocol, msHostName
                    , miPort, sRequest, mbIsUseCertAuth, msUserName
                    , msPassword, msCertPath, msPrvtKeyPassword
                    , mblnUseProxy, msProxyHost, miProxyPort
                    , msProxyUserName, msProxyPassword, miTimeOut);
        
		//create response object
		//--------------------------------------------------
	    oResponse = new SAPResponse(oRequest,this.moTracer);
        
		//send and receive the request
		//--------------------------------------------------
		oResponse.sendRequest(miTimeOut,oClient,oHeaders);

        //assign effective data
		//--------------------------------------------------
        msEffectiveHost = oRequest.getEffectiveHostName();
        // These three fields are only updated after sendRequest returns normally. If sendRequest
        // throws, the effective target of the previous call stays in place.
        miEffectivePort = oRequest.getEffectivePort();
        msEffectiveProtocol = oRequest.getEffectiveProtocol();
                        
		//return response
        //--------------------------------------------------
        return oResponse;
        
    }
    
    

    /**
     * Creates a exact copy of the SAP connection excluded the
     * request-depending effective host name/portnumber.
     * @return SAPConnection exact copy
     */
    public SAPConnection getBasicClone() {
        
    	// The copy goes back through the validating constructor, so its effective host, port and
    	// protocol are reset to the configured ones.
    	SAPConnection oResult = null;       
               
        // miPort is already resolved, so getPort passes it through unchanged. The protocol was
        // validated when this instance was built, so the constructor is expected not to throw
        // here. If it did, oResult would still be null and the setter calls below would throw
        // NullPointerException.
        try{
        	//create new instance
        	//--------------------------------------------------
        	oResult = new SAPConnection(
        			this.msProtocol
                    , this.msHostName
                    , this.miPort
                    ,this.moTracer);
        
        } catch (Exception e){
        	//this exception have not to be catched; this is impossible because
        	//decomposition of a valid URI could not have a problem
        	//--------------------------------------------------
        }

        //set all additional properties
        //--------------------------------------------------
        oResult.setProxyParameters(
            this.msProxyHost
            , this.miProxyPort
            , this.msProxyUserName
            , this.msProxyPassword);
        // Credentials, certificate, proxy settings, flags and timeout are copied as references or
        // values. The tracer is shared with the source.
        oResult.setSAPCredentials(
              this.msUserName, this.msPassword);
        oResult.setSAPCertificate(
              this.msCertPath, this.msPrvtKeyPassword);
        oResult.setIsUseCertAuth(this.mbIsUseCertAuth);
        oResult.setUseProxy(this.mblnUseProxy);
        // The timeout is copied last because the constructor resets it to DEFAULT_TIMEOUT.
        oResult.setTimeOut(this.miTimeOut);
        
        //return exact copy
        //--------------------------------------------------
        return oResult;
	        
    }
    
}
