package com.sap.fcms.dlclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Class SAPResponse The class handles the response data to a given HTTPS
 * request.
 * 
 */

public class SAPResponse {
	
	public static final String SAP_FCMS_AUTH_MODE_CERT	= "SAP_FCMS_Auth_Mode_Cert";
	public static final String EMPTY_STR				= "";
	
	/* Class Variables */
	private int miPort = -1;
	private String msProtocol = EMPTY_STR;
	private String msHostName = EMPTY_STR;
	private String msFilePath = EMPTY_STR;

	private Tracer moTracer = null;
	private Header[] moHeaders = null;

	private SAPRequest moRequest = null;
	private HttpResponse moResponse = null;
	private String msExeptionMessage = EMPTY_STR;

	/**
	 * Constructor for class SAPResponse.
	 * 
	 * @param oRequest
	 *            The request to the SAP Support Portal
	 * @param oTracer
	 *            A Tracer instance (to print to the console or to write to a
	 *            logfile or both)
	 */
	public SAPResponse(SAPRequest oRequest, Tracer oTracer) {
		moTracer = oTracer;
		moRequest = oRequest;
	}

	/**
	 * Returns the status code of the received response.
	 * 
	 * @return An integer containing the response status code
	 */
	public int getResponseCode() {
		return moResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Gets the initial request to the SAP Support Portal.
	 * 
	 * This is particularly useful when catching and evaluating exceptions.
	 * 
	 * @return The request to the SAP Support Portal address.
	 */
	public SAPRequest getRequest() {
		return moRequest;
	}

	/**
	 * Returns the Exception message (if the class has thrown any trappable
	 * exceptions)
	 * 
	 * @return A String object containing the exception message. Empty string if
	 *         no exceptions.
	 */
	public String getExeptionMessage() {
		return msExeptionMessage;
	}

	/**
	 * Retrieves a stream to read the data received from the SAP Support Portal.
	 * 
	 * @return An InputStream containing the downloaded data.
	 */
	public InputStream getInputStream() throws IOException {
		HttpEntity entity = moResponse.getEntity();
		InputStream content = entity.getContent();
		return (content);
	}

	/**
	 * Returns the Content length. Retrieves the total length out of the
	 * Content-Range header if present, otherwise the value of the
	 * Content-Length header.
	 * 
	 * @return The content length
	 */
	public long getContentLength() {
		int iPos				= 0;
		long lResponse			= 0;
		String sRange			= "";
		String sContentLength 	= "0";

		try {
			// A missing Content-Length header makes getFirstHeader return null, so the exception
			// also skips Content-Range and leaves both defaults.
			sContentLength = moResponse.getFirstHeader("Content-Length").getValue();
			writeTrace("Content-Length: " + sContentLength);
			sRange = moResponse.getFirstHeader("Content-Range").getValue() ;
			writeTrace("Content-Range: " + sRange);
		} catch (Exception ex) {
			writeTrace("Content-Length: Exception - " + ex.getMessage());
		}

		writeTrace("Content-Length: " + sContentLength + "; Content-Range: " + sRange);

		if (sContentLength == null) sContentLength = "0";
		if (sRange == null) sRange = EMPTY_STR;
		// Content-Range wins because a partial response's Content-Length is only the chunk size;
		// for "bytes 100-199/1000" the result is 1000.
		if (sRange.length() > 0) {
			iPos = sRange.lastIndexOf("/");
			if (iPos > 0)
				lResponse = Long.parseLong(sRange.substring( iPos + 1 ));
			else
				lResponse = Long.parseLong(sContentLength);
		} else {
			lResponse = Long.parseLong(sContentLength);
		}

		writeTrace("Derived Content length: " + lResponse);
		return (lResponse);
	}

	/**
	 * Set and send a request to given SAP Support Portal server address in the
	 * Download Client for the specified file.
	 * 
	 * @param iTimeOut
	 *            The timeout for the request.
	 * @param oClient
	 *            The Download Client for whom to perform the request.
	 * @param oHeaders
	 *            (optional) A vector of headers.
	 * @exception SAPIOException
	 *                An IO error occurred while trying to HTTPS stream for the
	 *                given URL.
	 * @exception MalformedURLException
	 *                Malformed URL Exception. The requested URL is either not
	 *                valid or was null.
	 */
	protected void sendRequest(int iTimeOut, DownloadClient oClient, Vector<Object> oHeaders) throws SAPIOException, MalformedURLException {
		boolean bValidate = true;
		
		if (moRequest.isUseCertAuth()) {
			// With certificate authentication only the certificate path and key password are
			// checked, so user name and password may be empty; otherwise both must be non-empty.
			if (moRequest.getCertPath().length() <= 0 || moRequest.getPrvtKeyPassword().length() <= 0) bValidate = false;
		} else {
			if (moRequest.getUserName().length() <= 0 || moRequest.getPassword().length() <= 0) bValidate = false;
		}
			
		// Missing credentials are reported with the same text as a server 401, so callers cannot
		// tell a local check from a server refusal.
		if (!bValidate) {
			throw new SAPIOException("dlclient.SAPIOException: Exception: Request failed. Exception: HTTP/1.1 401 Unauthorized.");
		}

		// Verify that the protocol is https
		if (!moRequest.getEffectiveProtocol().equalsIgnoreCase("https")) {
			writeTrace("SAP Support Portal address protocol " + moRequest.getEffectiveProtocol() + " is unknown. 'https' is required.");
			throw new SAPIOException("dlclient.SAPIOException: java.net.MalformedURLException; Protocol validation failed. SAP Support Portal address protocol " + moRequest.getEffectiveProtocol() + " is unknown. 'https' is required.");
		}

		// trace logging of associated proxy data
		writeTrace("getUserProxy: " + moRequest.getUseProxy());
		writeTrace("getEffectiveProtocol: " + moRequest.getEffectiveProtocol());
		if (moRequest.getUseProxy()) {
			if ( moRequest.getProxyUserName().length() > 0) {
				writeTrace("detected:  " + moRequest.getEffectiveProtocol() + " through proxy request (automatically using SSL tunneling)");
			} else {
				writeTrace("detected:  " + moRequest.getEffectiveProtocol() + " through proxy request (w/o SSL tunneling)");
			}

		}  else {
			writeTrace("detected: " + moRequest.getEffectiveProtocol() + " w/o proxy request");
		}

		// Any IOException from the request, including a failed certificate file load, reaches the
		// caller as SAPIOException; SAPIOException thrown inside passes through unchanged.
		try {
			sendMyRequest(iTimeOut, oClient, oHeaders);
		} catch (IOException e) {
			writeTrace("Request failed. Exception: " + e.getMessage() + "; Class: " + e.getClass());
			throw new SAPIOException("Request failed. Exception: " + e.getMessage() + "; Class: " + e.getClass());
		}
	}

	private void sendMyRequest(int iTimeOut, DownloadClient oClient, Vector<Object> oHeaders) throws SAPIOException, IOException {
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest( IOException exception, int executionCount, HttpContext context) {
				// executionCount starts at 1 for the first retry, so at most two retries follow
				// the initial attempt.
				if (executionCount >= 3) {
					// Do not retry if over max retry count
					return false;
				}
					
				if (exception instanceof InterruptedIOException) {
					// Timeout
					return false;
				}
					
				if (exception instanceof UnknownHostException) {
					// Unknown host
					return false;
				}
				
				if (exception instanceof ConnectTimeoutException) {
					// Connect timeout
					return false;
				}
					
				if (exception instanceof SSLException) {
					// SSL handshake exception
					return false;
				}
					
				HttpClientContext clientContext = HttpClientContext.adapt(context);
				HttpRequest request = clientContext.getRequest();
					
				// Requests without a body count as idempotent; the HttpGet built here never has
				// one, so only the exception checks above stop a retry.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// Retry if the request is considered idempotent
					return true;
				}

				return false;
			}
		};

		// build the request
		URL oURL = moRequest.buildURL();
		HttpGet httpget = new HttpGet(oURL.toString());
		HttpHost targetHost = new HttpHost(moRequest.getEffectiveHostName(), moRequest.getEffectivePort(), moRequest.getEffectiveProtocol());

		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		if (!moRequest.isUseCertAuth()) {
			// Basic credentials are scoped to the effective host and port only, so after a
			// redirect to another host they are offered there and nowhere else.
			credsProvider.setCredentials(new AuthScope(moRequest.getEffectiveHostName(), moRequest.getEffectivePort()), new UsernamePasswordCredentials(moRequest.getUserName(), moRequest.getPassword()));
		}

		// test if connecting through proxy server
		if (moRequest.getUseProxy()) {
			// Proxy credentials share the provider with the server credentials, each under its own
			// host and port scope.
			credsProvider.setCredentials(new AuthScope(moRequest.getProxyHost(), moRequest.getProxyPort()), new UsernamePasswordCredentials(moRequest.getProxyUserName(), moRequest.getProxyPassword()));

			HttpHost proxy = new HttpHost(moRequest.getProxyHost(), moRequest.getProxyPort());
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			httpget.setConfig(config);
		}

		httpget.addHeader("User-Agent", "SAP Download Manager");

		/* Propagate Cookie Information into the secondary request. */
		if (moHeaders != null) {
			for (int i = 0; i < moHeaders.length; i++) {
				if ("Set-Cookie".equalsIgnoreCase(moHeaders[i].getName())) {
					httpget.addHeader("Cookie", moHeaders[i].getValue());
				}
			}
		}

		String[] oHeader = null;
		if (oHeaders != null) {
			Enumeration<Object> oEnum = oHeaders.elements();

			while (oEnum.hasMoreElements()) {
				// Each element must be a String array of at least two entries, name then value;
				// any other element fails with ClassCastException or
				// ArrayIndexOutOfBoundsException.
				oHeader = (String[]) oEnum.nextElement();

				httpget.addHeader(oHeader[0], oHeader[1]);
			}
		}

		SSLConnectionSocketFactory sslSocketFactory = null;

		// Without certificate authentication the factory stays null, and the builder then uses its
		// default SSL socket factory.
		if (moRequest.isUseCertAuth()) {
			sslSocketFactory = getSslConnectionSocketFactory();	            	
			httpget.addHeader(SAP_FCMS_AUTH_MODE_CERT, EMPTY_STR);
		}

		CloseableHttpClient httpclient = null;
		// Redirect handling is disabled so 301 and 302 reach the code below, which re-validates
		// the new target and carries cookies itself.
		httpclient = HttpClients.custom()
                .disableRedirectHandling()
                .setRetryHandler(myRetryHandler)
                .setDefaultCredentialsProvider(credsProvider)
                .setSSLSocketFactory(sslSocketFactory)
                .build();

		HttpResponse response = null;
		writeTrace("Opening URL connection to https resource: " + httpget.getURI() + " ...");

		try {
			msExeptionMessage = EMPTY_STR;
			response = httpclient.execute(targetHost, httpget);
			writeTrace("A response was received from the SAP Support Portal Server.");

			// Redirects recurse through sendRequest, so the protocol and credential checks run
			// again for each hop; nothing limits the number of hops.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				String sLocation = response.getFirstHeader("Location").getValue();
				// getFirstHeader returns null when Location is absent, so a missing header ends in
				// a NullPointerException caught below, not in this test.
				if (sLocation != null) {		
					URL oRedirect = new URL(sLocation);
					writeTrace ("Redirecting to '" + sLocation + "'...");
					
					msFilePath = response.getFirstHeader("Location").getValue(); 
					oClient.fireStatusTextChange(new DownloadClientEvent(this, true, false), "Redirecting to " + oRedirect.getHost().toLowerCase());

					// The redirect target is stored both in the request and in these fields, which
					// the MalformedURLException handler uses to retry.
					moRequest.setEffectiveData(oRedirect.getProtocol(), oRedirect.getHost(), oRedirect.getPort(), oRedirect.getFile());
					miPort = oRedirect.getPort();
					msProtocol = oRedirect.getProtocol();
					msHostName = oRedirect.getHost();
					
					// Saved before the recursive call so the next request can forward this
					// response's cookies.
					moHeaders = response.getAllHeaders();
					
					httpclient.close();
					sendRequest(iTimeOut, oClient, oHeaders);
				}
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_USE_PROXY) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				throw new SAPIOException("Request failed. Exception: " + response.getStatusLine().toString());
			} else {
				writeTrace("Response received: " + response.getStatusLine().toString());
				writeTrace("Response Headers:");
				try {
					Header[] headers = response.getAllHeaders();

					for (int i = 0; i < headers.length; i++) {
						writeTrace("   " + headers[i].getName() + "=" + headers[i].getValue());
					}
				} catch (Exception ex) {
					writeTrace("Unabled to write response headers to the trace: " + ex.getMessage() + "; Class: " + ex.getClass());
				}
				// moResponse is set only on a non-error, non-redirect response; before that
				// getResponseCode, getInputStream and getContentLength fail with
				// NullPointerException.
				moResponse = response;
			}
		} catch (MalformedURLException ex) {
			// Reached when a Location value is not a valid URL; the request is resent to the last
			// stored redirect target.
			msExeptionMessage = ex.toString();

			/* Retry with the data of the last redirect. */
			moRequest.setEffectiveData(msProtocol, msHostName, miPort, msFilePath);
			
			httpclient.close();
			sendRequest(iTimeOut, oClient, oHeaders);
		} catch (Exception ex) {
			// SAPIOException thrown for the status codes above is also caught here and wrapped
			// again, so its message is nested in a new one.
			msExeptionMessage = ex.toString();
			if (response != null) {
				try {
					Header[] headers = response.getAllHeaders();

					for (int i = 0; i < headers.length; i++) {
						writeTrace("   " + headers[i].getName() + "=" + headers[i].getValue());
					}
				} catch (Exception ex2) {
					writeTrace("Unabled to write request headers to the trace: " + ex2.getMessage() + "; Class: " + ex2.getClass());
				}

				writeTrace("Request failed. Exception: " + ex.getMessage() + "; Class: " + ex.getClass());
				throw new SAPIOException("Request failed. Exception: " + ex.getMessage() + "; Class: " + ex.getClass());
			} else {			
				writeTrace("Request failed. Exception: " + ex.getMessage() + "; Class: " + ex.getClass());
				throw new SAPIOException("Request failed. Exception: " + ex.getMessage() + "; Class: " + ex.getClass());
			}
		}	
	}

	private SSLConnectionSocketFactory getSslConnectionSocketFactory() throws IOException {
		KeyStore keyStore = null;
	 	SSLContext sslContext;
	        
	 	try {
	        // The certificate file must be PKCS12; the same password unlocks both the store and
	        // the private key.
	        keyStore = KeyStore.getInstance("PKCS12");
	        FileInputStream fis = new FileInputStream(moRequest.getCertPath());
	        keyStore.load(fis, moRequest.getPrvtKeyPassword().toCharArray());
	        fis.close();
	    } catch (KeyStoreException e) {	        
	        // Keystore and key errors become unchecked RuntimeException, while a missing or
	        // unreadable file surfaces as IOException.
	        throw new RuntimeException(e);
	    } catch (NoSuchAlgorithmException | CertificateException e) {	        
	        throw new RuntimeException(e);
	    }
        
        sslContext = null;
		try {
			sslContext = SSLContexts
			        .custom()
			        .loadKeyMaterial(keyStore, moRequest.getPrvtKeyPassword().toCharArray())
			        .build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);
			return (sslSocketFactory);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException(e);
		}   
	}

	
	/**
	 * Trace a message to the console or to the logfile (if configured).
	 * 
	 * @param sMsg
	 *            The message to trace.
	 */
	private void writeTrace(String sMsg) {
		moTracer.trace(sMsg);
	}
}
