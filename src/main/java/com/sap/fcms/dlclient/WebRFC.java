package com.sap.fcms.dlclient;

import java.net.MalformedURLException;
import java.util.Vector;

/**
 * This class holds the connection data for RFC calls to the SAP Support
 * Portal.
 * 
 */

public class WebRFC {

    private String          msSAPURL            = "";
    private boolean         mbIsUseCertAuth     = false;
    private String          msSAPUserName       = "";
    private String          msSAPPassword       = "";
    private String          msCerPath           = "";
    private String          msPrvtKeyPassword   = "";
    private String          msProxyHost         = "";
    /**
     * 80 is also the value returned before setConnectionData is called.
     */
    private int             miProxyPort         = 80;
    private String          msProxyUserName     = "";
    private String          msProxyPassword     = "";
    private boolean         mbUseProxy          = false;

    /* RFC class variables */
    private Tracer              moTracer        = null;

    /**
     * Constructor for class WebRFC.
     * 
     * @param oTracer
     *            A Tracer instance (to print to the console or to write to a
     *            logfile or both)
     */
    public WebRFC(Tracer oTracer) {
        moTracer = oTracer;
    }

	/**
	 * Set the connection data to the SAP Support Portal.
	 * 
	 * @param sSAPURL
	 *            The SAP Support Portal address (with protocol and file). NOTE: The Protocol must be
     *            https.
	 * @param sbIsUseCertAuth
	 * 			  If connection shall be established by using certificate based authentication
	 * @param sSAPUserName
     *            (optional) The user name for basic authentication.
	 * @param sSAPPassword
     *            (optional) The password for basic authentication.
	 * @param sSAPCertPath
     *            (optional) The path to the authentication certificate.
	 * @param sSAPPrvtKeyPassword
     *            (optional) The password for the authentication certificate.
     * @param sProxyHost
     *            (optional) Session parameter for proxy data proxy name.
     * @param iProxyPort
     *            (optional) Session parameter for proxy data port<br>
     *            Default: 80
     * @param sProxyUserName
     *            (optional) Session parameter for proxy data basic authentication
     *            user name.
     * @param sProxyPassword
     *            (optional) Session parameter for proxy data basic authentication
     *            password.
     * @param bUseProxy
     *            (optional) If the proxy settings shall be used or not.
     *            <p>
     *            Default: <code>false</code><br>
     */
    public void setConnectionData(String sSAPURL, boolean sbIsUseCertAuth, String sSAPUserName, String sSAPPassword, String sSAPCertPath, String sSAPPrvtKeyPassword, String sProxyHost, int iProxyPort, String sProxyUserName,
            String sProxyPassword, boolean bUseProxy) {
    
        msSAPURL            = sSAPURL;
        mbIsUseCertAuth     = sbIsUseCertAuth;
        msSAPUserName       = sSAPUserName;
        msSAPPassword       = sSAPPassword;        
        msCerPath           = sSAPCertPath;
        msPrvtKeyPassword   = sSAPPrvtKeyPassword;
        msProxyHost         = sProxyHost;
        miProxyPort         = iProxyPort;
        msProxyUserName     = sProxyUserName;
        msProxyPassword     = sProxyPassword;
        mbUseProxy          = bUseProxy;
    }
    
    /**
     * Gets the SAP Support Portal address.
     * 
     * @return String SAP Support Portal address.
     */
    public String getSAPURL() {
        return msSAPURL;
    }
    
    /**
     * Gets the user name for SAP Support Portal login.
     * 
     * @return SAP Support Portal user name, empty string if the method
     *         setConnectionData has not yet been called.
     */
    public String getSAPUserName() {
        return msSAPUserName;
    }

    /**
     * Gets the password for SAP Support Portal login.
     * 
     * @return SAP Support Portal password, empty string if the method
     *         setConnectionData has not yet been called.
     */
    public String getSAPPassword() {
        return msSAPPassword;
    }

    /**
     * Gets the proxy host name.
     * 
     * @return Proxy host name, empty String if not set before.
     */
    public String getProxyHost() {
        return msProxyHost;
    }

    /**
     * Gets the proxy port.
     * 
     * @return Proxy port, 80 if not set before.
     */
    public int getProxyPort() {
        return miProxyPort;
    }

    /**
     * Gets the user name for proxy login.
     * 
     * @return Proxy user name, empty string if not set before.
     */
    public String getProxyUserName() {
        return msProxyUserName;
    }

    /**
     * Gets the password for proxy login.
     * 
     * @return Proxy password, empty string if not set before.
     */
    public String getProxyPassword() {
        return msProxyPassword;
    }

    /**
     * Gets whether the proxy settings specified via setConnectionData shall be used.
     * 
     * @return <code>true</code> if the proxy settings should be used, otherwise <code>false</code>.
     */
    public boolean getUseProxy() {
        return mbUseProxy;
    }

    /**
     * Prepares a connection to the SAP Support Portal with the stored connection data.
     * 
     * @param sipTREESC Organizational structure
     * @param sipPVNR Product id
     * @param sipCVNR Parameters of the channel selector
     * @param sipKITTYPSC
     *            Sales Kit type
     * @param sipPECCLSC
     *            Product eCCL
     * @param vitCUSPROO
     *            Table rows for the call.
     * @exception MalformedURLException
     *                The SAP Support Portal address is not a valid URI
     * @exception InvalidProtocolException
     *                Protocol not supported
     */
	public void callBormGetFastkey4Profile(
				String sipTREESC, 
				String sipPVNR, 
				String sipCVNR, 
				String sipKITTYPSC, 
				String sipPECCLSC,
				Vector<Object> vitCUSPROO)
			throws MalformedURLException, InvalidProtocolException {

        // A fresh connection is built on every call from the values stored at that moment, so
        // later setConnectionData calls do not affect it.
        SAPConnection oConnection = new SAPConnection(msSAPURL, moTracer);
        oConnection.setSAPCredentials(msSAPUserName, msSAPPassword);
        // Certificate data and user credentials are both passed on; the flag set next decides
        // which one is used.
        oConnection.setSAPCertificate(msCerPath, msPrvtKeyPassword);
        oConnection.setIsUseCertAuth(mbIsUseCertAuth);
        oConnection.setProxyParameters(msProxyHost, miProxyPort, msProxyUserName, msProxyPassword);
        // The profile arguments and table rows are accepted here but not passed to the connection
        // in this method.
        oConnection.setUseProxy(mbUseProxy);        
    }
}
