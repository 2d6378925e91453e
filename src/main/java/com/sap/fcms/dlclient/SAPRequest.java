package com.sap.fcms.dlclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * This class implements a SAP request.
 * The request can be used with SAP connections.
 * The effective target of a request can be updated after
 * the first request before sending again.
 */
public class SAPRequest {
	
	/** parent */
	private SAPConnection moConn = null;
	
	/**
	 * This holds the caller's vector itself, not a copy. SAPConnection hands in its own clone, so
	 * changes made during one request do not leak into the caller's header list.
	 */
	private Vector<Object> moHeaders = null;
	
    /** request method name */
	private String msMethod = ""; 

	/** target server protocol */
    private String msProtocol = "";   	
       
	/** target server host */
    private String msHostName = "";
    
	/** target server port */
    private int miPort = -1;
	
	/** request string */
	private String msRequest = "";
	
	/** proxy server host */ 
	private String msProxyHost = "";

	/** proxy server port */
    private int miProxyPort = -1;
    
    /** user of the proxy server */
    private String msProxyUserName = "";
    
    /** user password of the proxy server */
    private String msProxyPassword = "";
   
    /** use proxy */
    private boolean mbUseProxy = false;
    
    /** use certificate as authentication method */
    private boolean mbIsUseCertAuth;
    
    /** SAP user name */
    private String msUserName = "";
    
    /** SAP user password */
    private String msPassword = "";
    
    /** SAP client certificate by its path */
    private String msCertPath = "";
    
    /** password of the private key */
    private String msPrvtKeyPassword = "";
    
    /**
     * Copied once at construction, so later setTimeOut calls on the connection do not affect a
     * request already built.
     */
    private int miTimeOut = 0;
    
    //effectively used connection parameters
    //--------------------------------------------------
    /** effective host to use */
    private String msEffectiveHost = "";
	
    /** effective protocol to use */
	private String msEffectiveProtocol = "";
	
    /** effective port to use */
	private int miEffectivePort = -1;
    
	
	/**
	 * Constructor
	 * @param oConn parent connection
	 * @param oHeaders request header fields
	 * @param sMethod request method
	 * @param sProtocol target protocol
	 * @param sHostName target host
	 * @param iPort target port
	 * @param sRequest request
	 * @param bIsUseCertAuth flag for certificate based authentication
     * @param sUserName user name for basic authentication
     * @param sPassword user password for basic authentication
     * @param sCertPath certificate path
     * @param sPrvtKeyPassword password of the private key
     * @param bUseProxy Flag for using proxy
     * @param sProxyHost proxy host name
     * @param iProxyPort proxy port
     * @param sProxyUserName proxy user name
     * @param sProxyPassword proxy user password
     * @param iTimeOut connection timeout
	 */
	public SAPRequest(SAPConnection oConn, Vector<Object> oHeaders, String sMethod, String sProtocol
			         , String sHostName, int iPort, String sRequest
                     , boolean bIsUseCertAuth, String sUserName, String sPassword
                     , String sCertPath, String sPrvtKeyPassword
                     , boolean bUseProxy, String sProxyHost
                     , int iProxyPort, String sProxyUserName
                     , String sProxyPassword, int iTimeOut) {
		
		//assign all parameters to the connection
		//--------------------------------------------------
		this.moConn = oConn;
		this.moHeaders = oHeaders;
		this.msMethod = sMethod;
        this.msProtocol = sProtocol;
		this.msHostName = sHostName;
		this.miPort = iPort;
		this.msRequest = sRequest;
		this.mbIsUseCertAuth=bIsUseCertAuth;
		this.msUserName = sUserName;
		this.msPassword = sPassword;
		this.msCertPath=sCertPath;
		this.msPrvtKeyPassword=sPrvtKeyPassword;
		this.msProxyHost=sProxyHost;
		this.miProxyPort=iProxyPort;
		this.msProxyUserName=sProxyUserName;
		this.msProxyPassword=sProxyPassword;
		this.mbUseProxy = bUseProxy;
		this.miTimeOut=iTimeOut;

		//additional initialisations
		//--------------------------------------------------
		this.msEffectiveHost = this.msHostName;
		this.msEffectiveProtocol = this.msProtocol;
		// The effective values start equal to the configured ones. buildURL always uses the
		// effective values, so a fresh request targets exactly the configured host.
		this.miEffectivePort = this.miPort;
		
	}
        

    /**
     * gets the timeout time from the connection
     * @return connection timeout
     */
    public int getTimeOut(){
        return miTimeOut;
    }

    
    /**
     * gets the parent connection
     * @return connection
     */
    public SAPConnection getConnection(){
        return moConn;
    }

  
	/**
	 * Retrieve a vector with all request header fields.
     * The return value can be null.
	 * @return Vector<Object> vector with all header fields
	 */
    public Vector<Object> getHeaders(){
        return moHeaders;
    }

    
    /**
     * gets the method for a request
     * @return request method
     */
    public String getMethod(){
        return msMethod;
    }

    
    /**
     * gets the target protocol
     * @return protocol/scheme
     */
    public String getProtocol(){
        return msProtocol;
    }

    /**
     * gets the hostname for a request
     * @return hostname to use
     */
    public String getHostName(){
        return msHostName;
    }

    /**
     * gets the port for a request
     * @return port to use
     */
    public int getPort(){
        return miPort;
    }
    
    
    /**
     * gets the request string
     * @return target request 
     */
    public String getRequest(){
        return msRequest;
    }
    
    
    /**
     * gets the SAP user name from the connection
     * @return SAP user name
     */
    public String getUserName(){
        return msUserName;
    }
    
    /**
     * gets the SAP user password from the connection
     * @return SAP user password
     */
    public String getPassword(){
        return msPassword;
    }
    
    
    /**
     * gets the proxy host name
     * @return proxy host name
     */
    public String getProxyHost(){
        return msProxyHost;
    }
    
    /**
     * gets the proxy port
     * @return proxy port
     */
    public int getProxyPort(){
        return miProxyPort;
    }
    
    
    /**
     * gets the proxy user name
     * @return proxy user name
     */
    public String getProxyUserName(){
        return msProxyUserName;
    }
    
    /**
     * gets the proxy user password
     * @return proxy user password
     */
    public String getProxyPassword(){
        return msProxyPassword;
    }

    /**
     * gets the flag for proxy usage
     * @return proxy usage flag
     */
    public boolean getUseProxy(){
        return mbUseProxy;
    }
    
    /**
     * Constructs an URL with the current target information
     * (e.g. host, protocol).
     * @see java.net.URL
     * @return URL of the target
     * @throws MalformedURLException will be thrown if URL cannot created
     */
    public URL buildURL () throws MalformedURLException{
   	
        //constructs a URL with the current data
		//--------------------------------------------------
    	URL oURL = new URL(
    	        this.msEffectiveProtocol
                , this.msEffectiveHost
                , this.miEffectivePort
                , this.msRequest);
        
        //return URL
        //--------------------------------------------------
        return oURL;
    	
    }

    
    /**
     * Returns the effective host to use. This host name may
     * differ from the one specified within the initialisation of
     * the request object.
     * Effective means in this case that the host may differ from the
     * address specified within the URL request string.
     * </p>
     * @see #getEffectiveProtocol()
     * @see #getEffectivePort()
     * @return effective host for the request
     */
    public String getEffectiveHostName(){
        return this.msEffectiveHost;
    }

    
    /**
     * Returns the effective protocol to use. This protocol may differ 
     * from the one specified within the initialisation of the request object.
     * Effective means in this case that the protocol may differ from the
     * address specified within the URL request string (e.g. if a redirect 
     * has been handled).
     * </p>
     * @see #getEffectivePort()
     * @see #getEffectiveHostName()
     * @return effective protocol for the request
     */
    public String getEffectiveProtocol(){
        return this.msEffectiveProtocol;
    }

    
    /**
     * Returns the effective port to use. This port may differ 
     * from the one specified within the initialisation of the request object.
     * Effective means in this case that the port may differ from the
     * address specified within the URL request string (e.g. if a redirect 
     * has been handled).
     * </p>
     * @see #getEffectiveProtocol()
     * @see #getEffectiveHostName()
     * @return effective port for the request
     */
    public int getEffectivePort(){
        return this.miEffectivePort;
    }

    
    /**
     * Returns the certificate path.
     * @return Certificate path
     */
    public String getCertPath(){
    	return this.msCertPath;
    } 

    
    /**
     * Returns the password for the private key.
     * @return password for the private key
     */
    public String getPrvtKeyPassword(){
    	return this.msPrvtKeyPassword;
    } 

    
    /**
     * Returns the flag for certificate login.
     * @return flag for certificate login
     */
    public boolean isUseCertAuth(){
    	return this.mbIsUseCertAuth;
    } 

    
    /**
     * Set all effective data of the request.
     * @param sEffectiveProtocol protocol to use for the following request
     * @param sEffectiveHost host to use for the following request
     * @param iEffectivePort port to use for the following request
     * @param sRequest request to use for the following request
     */
    protected void setEffectiveData(String sEffectiveProtocol
                                   , String sEffectiveHost
                                   , int iEffectivePort, String sRequest){
        // Unlike the overload below, this one also replaces the request path. resetEffectiveData
        // restores only host, protocol and port, not the original path.
        this.msEffectiveHost = sEffectiveHost;
    	this.msEffectiveProtocol = sEffectiveProtocol;
    	this.miEffectivePort = iEffectivePort;
        this.msRequest = sRequest;
    }
    
    
    /**
     * Set all effective data of the request.
     * @param sEffectiveProtocol protocol to use for the following request
     * @param sEffectiveHost host to use for the following request
     * @param iEffectivePort port to use for the following request
     */
    protected void setEffectiveData(String sEffectiveProtocol
                                   , String sEffectiveHost
                                   , int iEffectivePort){
        // The path is left as is, so a later buildURL combines the new host, protocol and port
        // with the current request string.
        this.msEffectiveHost = sEffectiveHost;
    	this.msEffectiveProtocol = sEffectiveProtocol;
    	this.miEffectivePort = iEffectivePort;
    }
    

	/**
	 * Reset the effective parameters to the values of the
	 * initial request.
	 */
    protected void resetEffectiveData(){
        // msRequest is not restored here, so after a redirect that changed the path the next URL
        // still uses the redirected path.
        this.msEffectiveHost = this.msHostName;
    	this.msEffectiveProtocol = this.msProtocol;
    	this.miEffectivePort = this.miPort;
    }
}
